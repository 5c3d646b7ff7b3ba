/*
 * Presents a service call and a maintenance job through one set of getters. Each getter reads the
 * call's field when it is non-null and otherwise the job's, so callers never branch on the kind.
 * modelType, seriale and the buono file depend on which object is present. Text getters return
 * empty strings rather than null, so list filters and the search text work on any item.
 */
package it.calmerel.interventi.data

import it.calmerel.interventi.App
import it.calmerel.interventi.models.AziendaRif
import it.calmerel.interventi.models.ChiamateOut
import it.calmerel.interventi.models.ManProg
import it.calmerel.interventi.models.ManutenzioneInput
import java.io.File

/** A service call or a maintenance job, as the lists, the report and the buono show it. */
data class UiDataModel(
    val chiamate: ChiamateOut? = null,
    val manprog: ManProg? = null,
) {
    /**
     * Any non-null call makes the item CHIAMATE. With both objects null it counts as MANUTENZIONI.
     */
    val modelType: DataType get() = if (chiamate != null) DataType.CHIAMATE else DataType.MANUTENZIONI

    /**
     * The call's chserial, otherwise the job's computed seriale such as MP001/2, otherwise an
     * empty string.
     */
    fun seriale(): String = chiamate?.chserial ?: manprog?.let { serialeCalcolato(it) } ?: ""

    /**
     * The state is trimmed and upper-cased, so accettata with spaces around it still matches.
     * Missing or unknown states count as DA_ACCETTARE, and the text RIFIUTATA maps to RIFUITATA.
     */
    fun stato(): ItemStatus = when ((chiamate?.stato ?: manprog?.stato)?.trim()?.uppercase()) {
        "ACCETTATA" -> ItemStatus.ACCETTATA
        "CHIUSO" -> ItemStatus.CHIUSO
        "RIFIUTATA" -> ItemStatus.RIFUITATA
        else -> ItemStatus.DA_ACCETTARE
    }

    fun statoLabel(): String = when (stato()) {
        ItemStatus.DA_ACCETTARE -> "Da accettare"
        ItemStatus.ACCETTATA -> "Accettata"
        ItemStatus.CHIUSO -> "Chiusa"
        ItemStatus.RIFUITATA -> "Rifiutata"
    }

    /**
     * A blank or missing plant code becomes "-". The by-plant filters therefore compare that value
     * for items without a plant.
     */
    fun codiceImpianto(): String = (chiamate?.codimp ?: manprog?.codimp)?.trim().takeUnless { it.isNullOrEmpty() } ?: "-"

    fun tipologia(): String = (chiamate?.tipologia ?: manprog?.tipoManutenzione).orEmpty()

    fun tipoManutenzione(): String? = manprog?.tipoManutenzione

    fun dataOra(): String = (chiamate?.dataOra ?: manprog?.dataOra).orEmpty()

    fun note(): String = (chiamate?.note ?: manprog?.note).orEmpty()

    fun telefono(): String = (chiamate?.telefono ?: manprog?.telefono).orEmpty()

    fun indirizzo(): String = (chiamate?.indirizzo ?: manprog?.indirizzo).orEmpty()

    fun codcli(): String = (chiamate?.codcli ?: manprog?.codcli).orEmpty()

    fun cliente(): String = (chiamate?.cliente ?: manprog?.cliente).orEmpty()

    fun altri(): Map<String, String> = chiamate?.altri ?: manprog?.altri ?: emptyMap()

    fun impiantoList(): String = (chiamate?.impiantoList ?: manprog?.impiantoList).orEmpty()

    fun searchFields(): String =
        listOf(seriale(), tipologia(), dataOra(), note(), codiceImpianto(), cliente(), indirizzo(), impiantoList()).joinToString(" ")

    fun chiamate(): ChiamateOut? = chiamate

    /**
     * Holds only the job's key, so for a call both parts are null.
     */
    fun baseInput(): ManutenzioneInput = ManutenzioneInput(manprog?.mpserial, manprog?.mprownum)

    /** Diritto di chiamata of the call; maintenance jobs have none. */
    fun chiamata(): Double? = chiamate?.dirittoChiamata

    fun speViaggio(): Double? = chiamate?.speseViaggio ?: manprog?.speseViaggio

    fun serialeBuono(): String? = chiamate?.serialeBuono ?: manprog?.serialeBuono

    /**
     * Slashes become underscores so the seriale stays a single file name: MP001/2 gives
     * buono_MP001_2.jpg inside the interventi folder.
     */
    fun fileBuono(): File = File(App.instance.filesDir, "$LOCAL_PATH/buono_${seriale().replace("/", "_")}.jpg")

    /**
     * Blank parts are dropped and the rest joined with an HTML line break, for text rendered as
     * HTML.
     */
    fun indirizzoStampa(): String = listOf(cliente(), indirizzo()).filter { it.isNotBlank() }.joinToString("<br>")

    fun riferimentoImpianto(): String? = chiamate?.riferimentoImpianto ?: manprog?.riferimentoImpianto

    fun perContoDi(): AziendaRif? = chiamate?.perContoDi ?: manprog?.perContoDi
}
