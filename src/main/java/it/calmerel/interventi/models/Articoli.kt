/*
 * Article models with Gson names equal to the field names. Saldiart is an article with its
 * warehouse balance. Componente is a component installed on a plant. UiArt wraps either one so
 * that a report can list both in one row type. MagNew is a flat record keyed by serialeRapportino
 * and riga. Every field is nullable and mutable, so partial JSON still deserializes.
 */
package it.calmerel.interventi.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/** An article with its balance in a warehouse; slqtaper is the quantity taken. */
@Parcelize
data class Saldiart(
    @SerializedName("arcodart") var arcodart: String? = null,
    @SerializedName("ardesart") var ardesart: String? = null,
    @SerializedName("desc_sup") var desc_sup: String? = null,
    @SerializedName("codmag") var codmag: String? = null,
    @SerializedName("lotto") var lotto: String? = null,
    @SerializedName("matricola") var matricola: String? = null,
    @SerializedName("liprezzo") var liprezzo: Double? = null,
    @SerializedName("slqtaper") var slqtaper: Double? = null,
) : Parcelable

/** A component installed on a plant; coqtaart is the quantity. */
@Parcelize
data class Componente(
    @SerializedName("cprownum") var cprownum: Int? = null,
    @SerializedName("cocodart") var cocodart: String? = null,
    @SerializedName("codesart") var codesart: String? = null,
    @SerializedName("comatric") var comatric: String? = null,
    @SerializedName("coqtaart") var coqtaart: Double? = null,
) : Parcelable

/**
 * Unlike the two types above it is not Parcelable, so it cannot be put into a Bundle as it is.
 */
data class MagNew(
    var serialeRapportino: String? = null,
    var riga: Int? = null,
    var magazzino: String? = null,
    var articolo: String? = null,
    var tipoMovimento: String? = null,
    var quantita: Double? = null,
    var prezzo: Double? = null,
    var codiceTecnico: String? = null,
    var generato: String? = null,
    var codlotto: String? = null,
    var matricola: String? = null,
    var descArt: String? = null,
    var cprownum: Int? = null,
    var codimp: String? = null,
    var note: String? = null,
    var cpccchk: String? = null,
)
