/*
 * Answers of the backend's lookup calls, decoded by Gson. Every field is nullable with a null
 * default, so a key missing from the answer leaves null instead of failing. Only Commessa is
 * Parcelable, so only it can be passed in a bundle.
 */
package it.calmerel.interventi.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.time.LocalDateTime
import kotlinx.parcelize.Parcelize

/** A contract/plant found by the new-call search. */
data class OutputRicerca(
    @SerializedName("codiceImpianto") var codiceImpianto: String? = null,
    @SerializedName("indirizzo") var indirizzo: String? = null,
    @SerializedName("codiceCommessa") var codiceCommessa: String? = null,
    @SerializedName("descrizioneCommessa") var descrizioneCommessa: String? = null,
    @SerializedName("cliente") var cliente: String? = null,
)

/**
 * Answer of the impianti call, which filters by the code and address query values.
 */
data class Impianto(
    @SerializedName("codimp") var codimp: String? = null,
    @SerializedName("indirizzo") var indirizzo: String? = null,
    @SerializedName("cliente") var cliente: String? = null,
)

/** One entry of a plant's history (or of its interventions), with its details by label. */
data class StoImpOut(
    @SerializedName("dataRapportino") var dataRapportino: LocalDateTime? = null,
    @SerializedName("descrizione") var descrizione: String? = null,
    @SerializedName("dettaglio") var dettaglio: Map<String, String>? = null,
)

/** A contract the technician can book time on; viaggio says travel hours are required. */
@Parcelize
data class Commessa(
    @SerializedName("cncodcan") var cncodcan: String? = null,
    @SerializedName("cndescan") var cndescan: String? = null,
    @SerializedName("viaggio") var viaggio: Boolean? = null,
) : Parcelable
