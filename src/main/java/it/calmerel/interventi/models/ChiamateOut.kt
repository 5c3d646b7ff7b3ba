/*
 * Server models for the two kinds of work item, a service call and a scheduled maintenance job,
 * plus two small result types. ChiamateOut and ManProg share most field names, so UiDataModel
 * reads either through the same getters. Only calls carry idx, chserial and dirittoChiamata, while
 * a job is identified by mpserial with mprownum. Every field is nullable and mutable: Gson fills
 * only what the JSON holds, and the view models set stato on these objects in place.
 */
package it.calmerel.interventi.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * A service call. stato is one of DA_ACCETTARE, ACCETTATA, CHIUSO, RIFIUTATA.
 */
@Parcelize
data class ChiamateOut(
    @SerializedName("idx") var idx: Int? = null,
    @SerializedName("chserial") var chserial: String? = null,
    @SerializedName("stato") var stato: String? = null,
    @SerializedName("tipologia") var tipologia: String? = null,
    @SerializedName("dataOra") var dataOra: String? = null,
    @SerializedName("note") var note: String? = null,
    @SerializedName("codimp") var codimp: String? = null,
    @SerializedName("codcli") var codcli: String? = null,
    @SerializedName("cliente") var cliente: String? = null,
    @SerializedName("telefono") var telefono: String? = null,
    @SerializedName("indirizzo") var indirizzo: String? = null,
    @SerializedName("impiantoList") var impiantoList: String? = null,
    @SerializedName("riferimentoImpianto") var riferimentoImpianto: String? = null,
    @SerializedName("dirittoChiamata") var dirittoChiamata: Double? = null,
    @SerializedName("speseViaggio") var speseViaggio: Double? = null,
    @SerializedName("serialeBuono") var serialeBuono: String? = null,
    @SerializedName("perContoDi") var perContoDi: AziendaRif? = null,
    @SerializedName("altri") var altri: Map<String, String>? = null,
) : Parcelable

/**
 * A scheduled maintenance job; mpserial and mprownum together name it (see serialeCalcolato).
 */
@Parcelize
data class ManProg(
    @SerializedName("mpserial") var mpserial: String? = null,
    @SerializedName("mprownum") var mprownum: Int? = null,
    @SerializedName("stato") var stato: String? = null,
    @SerializedName("tipoManutenzione") var tipoManutenzione: String? = null,
    @SerializedName("dataOra") var dataOra: String? = null,
    @SerializedName("note") var note: String? = null,
    @SerializedName("codimp") var codimp: String? = null,
    @SerializedName("codcli") var codcli: String? = null,
    @SerializedName("cliente") var cliente: String? = null,
    @SerializedName("telefono") var telefono: String? = null,
    @SerializedName("indirizzo") var indirizzo: String? = null,
    @SerializedName("impiantoList") var impiantoList: String? = null,
    @SerializedName("riferimentoImpianto") var riferimentoImpianto: String? = null,
    @SerializedName("speseViaggio") var speseViaggio: Double? = null,
    @SerializedName("serialeBuono") var serialeBuono: String? = null,
    @SerializedName("perContoDi") var perContoDi: AziendaRif? = null,
    @SerializedName("altri") var altri: Map<String, String>? = null,
) : Parcelable

/**
 * Carries only a call's chserial.
 */
@Parcelize
data class ChiamateTableOut(
    @SerializedName("chserial") var chserial: String? = null,
) : Parcelable

/**
 * The only model here whose Kotlin names differ from the JSON: err_title, err_detail and
 * err_status_code map to errTitle, errDetail and errStatusCode. autonum is read as a Float.
 */
@Parcelize
data class ProgOut(
    @SerializedName("tablecode") var tablecode: String? = null,
    @SerializedName("warncode") var warncode: String? = null,
    @SerializedName("autonum") var autonum: Float? = null,
    @SerializedName("cpccchk") var cpccchk: String? = null,
    @SerializedName("autonumName") var autonumName: String? = null,
    @SerializedName("err_title") var errTitle: String? = null,
    @SerializedName("err_detail") var errDetail: String? = null,
    @SerializedName("err_status_code") var errStatusCode: String? = null,
) : Parcelable
