/*
 * Helpers around a report (RapportinoInput) and the app settings. They build a maintenance job's
 * seriale, turn the ten closure-code slots into Chiusure entries and back, decide whether payments
 * are shown, total the added articles and find a company logo. chiusure and chiusureReplace read
 * and write the same ten fields. After a write, a read gives back the same codes, as long as each
 * code is found, after trimming, in the lookup list passed to chiusure.
 */
package it.calmerel.interventi.data

import it.calmerel.interventi.App
import it.calmerel.interventi.models.AziendaRif
import it.calmerel.interventi.models.Chiusure
import it.calmerel.interventi.models.ManProg
import it.calmerel.interventi.models.RapportinoInput
import it.calmerel.interventi.util.orFalse
import java.io.File

/** The maintenance job's own seriale, e.g. "MP001/2" for row 2 of schedule MP001. */
fun serialeCalcolato(manprog: ManProg): String = "${manprog.mpserial?.trim().orEmpty()}/${manprog.mprownum ?: 0}"

/**
 * The ten slots in order. A null slot yields null here, and chiusure drops it, so a gap does not
 * stop the later codes from being read.
 */
private fun RapportinoInput.codici(): List<String?> = listOf(
    codiceChiusura1, codiceChiusura2, codiceChiusura3, codiceChiusura4, codiceChiusura5,
    codiceChiusura6, codiceChiusura7, codiceChiusura8, codiceChiusura9, codiceChiusura10,
)

/** The closure codes of the report, in order, as entries of codiciChiusure. */
fun chiusure(input: RapportinoInput, codiciChiusure: List<Chiusure>): List<Chiusure> =
    input.codici().mapNotNull { c -> c?.trim()?.let { t -> codiciChiusure.firstOrNull { it.cccodice?.trim() == t } } }

/** Writes the codes in order into the ten slots; the slots after the last are emptied. */
fun chiusureReplace(input: RapportinoInput, chiusure: MutableList<Chiusure>) {
    // The codes are padded with ten nulls and then read by index, so a short list empties the
    // remaining slots. With 3 codes, c[0..2] hold the codes and c[3..9] are null. From a list of
    // more than ten, only the first ten are kept.
    val c = chiusure.map { it.cccodice }.take(10) + List(10) { null }
    input.codiceChiusura1 = c[0]
    input.codiceChiusura2 = c[1]
    input.codiceChiusura3 = c[2]
    input.codiceChiusura4 = c[3]
    input.codiceChiusura5 = c[4]
    input.codiceChiusura6 = c[5]
    input.codiceChiusura7 = c[6]
    input.codiceChiusura8 = c[7]
    input.codiceChiusura9 = c[8]
    input.codiceChiusura10 = c[9]
}

/** True when at least one amount is asked for, so the payment part and the total show. */
fun almenoUnPagamento(): Boolean = App.instance.appConfig.run {
    // Each flag may be null, and orFalse treats a missing flag as not asked for. With no flags
    // set, the result is false.
    materiali.orFalse() || dirittoChiamata.orFalse() || manodopera.orFalse() || speseViaggio.orFalse()
}

/** Price of the articles added to the report: each price times its quantity. */
fun calcolaPrezzoArticoliInseriti(input: RapportinoInput): Double =
    input.compoAdd.orEmpty().sumOf { (it.liprezzo ?: 0.0) * (it.slqtaper ?: 0.0) }

/**
 * Code and description are joined by a space. The final trim means a missing part leaves no stray
 * space: code A1 with no description gives just A1.
 */
fun Chiusure.descrizione(): String = "${cccodice?.trim().orEmpty()} ${ccdescr?.trim().orEmpty()}".trim()

/** The logo downloaded at login for that company, if there is one. */
fun logo(azienda: AziendaRif): File? =
    File(App.instance.filesDir, "$LOCAL_PATH/logo_${azienda.pirifazi?.trim()}.jpg").takeIf { it.exists() }
