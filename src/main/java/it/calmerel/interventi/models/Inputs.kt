/*
 * Request bodies that the app posts to the backend, written by Gson under the @SerializedName
 * keys, so a Kotlin property can be renamed without changing the JSON the server sees. The small
 * inputs name one call by its idx, or one maintenance job by mpserial and mprownum.
 * RapportinoInput carries the whole closing report, and the Converters in AppDatabase and the
 * saved drafts in AppRepository also turn it into JSON for local storage.
 */
package it.calmerel.interventi.models

import com.google.gson.annotations.SerializedName
import java.time.LocalDateTime

/**
 * Body of the accept call; the sync sends an empty string as noteAccettazione rather than leaving
 * the null default.
 */
data class ChiamateAccettaInput(
    @SerializedName("idx") val idx: Int,
    @SerializedName("noteAccettazione") val noteAccettazione: String? = null,
)

/**
 * Refuse and release take only the call's idx, the same value the accept body uses.
 */
data class ChiamataRifiutaInput(@SerializedName("idx") val idx: Int)

data class ChiamataRilasciaInput(@SerializedName("idx") val idx: Int)

/** Names one maintenance job in the accept and release calls. */
data class ManutenzioneInput(
    @SerializedName("mpserial") val mpserial: String?,
    @SerializedName("mprownum") val mprownum: Int?,
)

/**
 * Built by AppRepository.apiPoloTokenAddPost from its two arguments in the same order; only tok
 * may be null.
 */
data class TokenAddInput(@SerializedName("token") val token: String, @SerializedName("tok") val tok: String?)

/**
 * The plant code is required and the contract is optional; the keys mix snake_case and camelCase,
 * and each must stay exactly as the backend names it.
 */
data class ChiamataInserisciInput(
    @SerializedName("codice_impianto") val codiceImpianto: String,
    @SerializedName("codiceCommessa") val codiceCommessa: String?,
)

/**
 * The report of an intervention as the technician fills it in; times are unpadded strings
 * ("9", "5" for 9:05), the ten closure codes are kept in order.
 */
data class RapportinoInput(
    @SerializedName("seriale") var seriale: String? = null,
    @SerializedName("oraIniRapportino") var oraIniRapportino: String? = null,
    @SerializedName("minIniRapportino") var minIniRapportino: String? = null,
    @SerializedName("oraFinRapportino") var oraFinRapportino: String? = null,
    @SerializedName("minFinRapportino") var minFinRapportino: String? = null,
    @SerializedName("dataRapportino") var dataRapportino: LocalDateTime? = null,
    @SerializedName("dataEffettiva") var dataEffettiva: LocalDateTime? = null,
    @SerializedName("statoFinale") var statoFinale: String? = null,
    @SerializedName("esitoIntervento") var esitoIntervento: String? = null,
    @SerializedName("pagamento") var pagamento: String? = null,
    @SerializedName("causale") var causale: String? = null,
    @SerializedName("noteIntervento") var noteIntervento: String? = null,
    @SerializedName("descrizioneIntervento") var descrizioneIntervento: String? = null,
    @SerializedName("noteEsito") var noteEsito: String? = null,
    @SerializedName("notePagamento") var notePagamento: String? = null,
    @SerializedName("materiale") var materiale: Double? = null,
    @SerializedName("dirittoChiamata") var dirittoChiamata: Double? = null,
    @SerializedName("manodopera") var manodopera: Double? = null,
    @SerializedName("speseViaggio") var speseViaggio: Double? = null,
    @SerializedName("totale") var totale: Double? = null,
    @SerializedName("firma") var firma: String? = null,
    @SerializedName("codiceChiusura1") var codiceChiusura1: String? = null,
    @SerializedName("codiceChiusura2") var codiceChiusura2: String? = null,
    @SerializedName("codiceChiusura3") var codiceChiusura3: String? = null,
    @SerializedName("codiceChiusura4") var codiceChiusura4: String? = null,
    @SerializedName("codiceChiusura5") var codiceChiusura5: String? = null,
    @SerializedName("codiceChiusura6") var codiceChiusura6: String? = null,
    @SerializedName("codiceChiusura7") var codiceChiusura7: String? = null,
    @SerializedName("codiceChiusura8") var codiceChiusura8: String? = null,
    @SerializedName("codiceChiusura9") var codiceChiusura9: String? = null,
    @SerializedName("codiceChiusura10") var codiceChiusura10: String? = null,
    @SerializedName("compoAdd") var compoAdd: MutableList<Saldiart>? = null,
    @SerializedName("compoDel") var compoDel: MutableList<Componente>? = null,
)
