/*
 * Data of the login answer: the token and technician fields, the feature configuration in Conf and
 * the list of AziendaRif, or the err_ fields when the server refuses. All three classes are
 * @Parcelize, so they can be passed in Android bundles and intents, and LoginOut also turns itself
 * into its Room model through toRoomModel. Conf has no @SerializedName, so Gson matches the JSON
 * keys to the property names as written, snake_case ones included. Most of its entries are
 * Booleans, but abilitaInserimentoChiamate is an Int, costoOrario a Double and intestazioneStampa
 * a String.
 */
package it.calmerel.interventi.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import it.calmerel.interventi.infrastructure.ITransformForStorage
import it.calmerel.interventi.models.room.LoginOutRoomModel
import kotlinx.parcelize.Parcelize

/**
 * The err_title and err_detail keys are the same ones AppRepository.toResource reads from an error
 * body; errStatusCode arrives here as a string.
 */
@Parcelize
data class LoginOut(
    @SerializedName("tok") var tok: String? = null,
    @SerializedName("tccodice") var tccodice: String? = null,
    @SerializedName("tcdescri") var tcdescri: String? = null,
    @SerializedName("config") var config: Conf? = null,
    @SerializedName("aziendeColl") var aziendeColl: List<AziendaRif>? = null,
    @SerializedName("err_title") var errTitle: String? = null,
    @SerializedName("err_detail") var errDetail: String? = null,
    @SerializedName("err_status_code") var errStatusCode: String? = null,
    @SerializedName("tenant") var tenant: String? = null,
) : Parcelable, ITransformForStorage<LoginOutRoomModel> {
    /**
     * Arguments are positional: 0 comes first, aziendeColl goes last although it is fifth here,
     * and tenant is not passed, so any added field must follow the constructor order of
     * LoginOutRoomModel.
     */
    override fun toRoomModel(): LoginOutRoomModel =
        LoginOutRoomModel(0, tok, tccodice, tcdescri, config, errTitle, errDetail, errStatusCode, aziendeColl)
}

/**
 * Parcelable so it can travel inside LoginOut.
 */
@Parcelize
data class AziendaRif(
    @SerializedName("pirifazi") var pirifazi: String? = null,
    @SerializedName("pilogurl") var pilogurl: String? = null,
    @SerializedName("pitextin") var pitextin: String? = null,
) : Parcelable

/**
 * The feature flags of the logged-in technician; every flag is off until the login answer sets it.
 */
@Parcelize
data class Conf(
    var abilitaBarcode: Boolean? = null,
    var abilitaChiamate: Boolean? = null,
    var abilitaDataRappEdit: Boolean? = null,
    var abilitaInserimentoChiamate: Int? = null,
    var abilitaManutenzioni: Boolean? = null,
    var abilitaNaviga: Boolean? = null,
    var abilitaTelefona: Boolean? = null,
    var anagrafica: Boolean? = null,
    var causale: Boolean? = null,
    var chiamateAccetta: Boolean? = null,
    var chiamateAccettaBarcode: Boolean? = null,
    var chiamateChiudiBarcode: Boolean? = null,
    var chiamateChiudiSalvaBarcode: Boolean? = null,
    var chiamateFirmaBarcode: Boolean? = null,
    var chiamateRifiuta: Boolean? = null,
    var chiamateRifiutaBarcode: Boolean? = null,
    var composizioneImpianto: Boolean? = null,
    var costoOrario: Double? = null,
    var desc_supp_prodotti_visibile: Boolean? = null,
    var descrizioneIntervento: Boolean? = null,
    var dirittoChiamata: Boolean? = null,
    var dpiCheckbox: Boolean? = null,
    var esitoIntervento: Boolean? = null,
    var intestazioneStampa: String? = null,
    var manodopera: Boolean? = null,
    var manutenzioniAccetta: Boolean? = null,
    var manutenzioniAccettaBarcode: Boolean? = null,
    var manutenzioniChiudiBarcode: Boolean? = null,
    var manutenzioniChiudiSalvaBarcode: Boolean? = null,
    var manutenzioniFirmaBarcode: Boolean? = null,
    var manutenzioniRifiuta: Boolean? = null,
    var manutenzioniRifiutaBarcode: Boolean? = null,
    var materiali: Boolean? = null,
    var noteIntervento: Boolean? = null,
    var notePagamento: Boolean? = null,
    var oraInizioFine: Boolean? = null,
    var oraInizioFineAutomatica: Boolean? = null,
    var prezzi_visibili: Boolean? = null,
    var ricercaImpianti: Boolean? = null,
    var speseViaggio: Boolean? = null,
    var stampaOrario: Boolean? = null,
    var statoFinale: Boolean? = null,
    var storicoImpianto: Boolean? = null,
    var storicoInterventi: Boolean? = null,
    var timeSheet: Boolean? = null,
    var tipoPagamento: Boolean? = null,
) : Parcelable
