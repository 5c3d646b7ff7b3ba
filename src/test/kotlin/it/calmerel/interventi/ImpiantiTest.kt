/*
 * Robolectric tests of the plant search and the two history screens against a stub server.
 * `search` logs in, opens the plant screen from Home and fills the code and address fields. The
 * tests then follow row links into the intervention or plant history and a detail list, comparing
 * the shown rows.
 */
package it.calmerel.interventi

import android.view.View
import android.widget.EditText
import it.calmerel.interventi.ui.activity.MainActivity
import it.calmerel.interventi.ui.fragment.ListaFragment
import it.calmerel.interventi.ui.fragment.ListaGenericaFragment
import it.calmerel.interventi.ui.fragment.ListaImpiantiFragment
import it.calmerel.interventi.ui.fragment.ListaStoricoImpiantoFragment
import it.calmerel.interventi.ui.fragment.ListaStoricoInterventiFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImpiantiTest {
    private val server = startServer()

    @After
    fun stop() = server.stop()

    /**
     * Keeps the part of a row before " | ", so "IMP004 | Via …" compares as "IMP004".
     */
    private val code = { row: String -> row.substringBefore(" | ") }

    /** Home's Storico button, then a search on the plant screen. */
    private fun search(codice: String, indirizzo: String = ""): MainActivity {
        // Configuration happens here, not in a setup method, because every test except the last
        // one starts through this helper.
        configure(server)
        val main = login("mario", "mario2026")
        main.view<View>(R.id.buttonStorico).performClick()
        main.await<ListaImpiantiFragment>()
        main.search(codice, indirizzo)
        return main
    }

    private fun MainActivity.search(codice: String, indirizzo: String) {
        view<EditText>(R.id.searchCodiceImpianto).setText(codice)
        view<EditText>(R.id.searchIndirizzo).setText(indirizzo)
        view<View>(R.id.buttonCerca).performClick()
    }

    @Test
    fun searchesPlantsByCodeAndByAddress() {
        // The lowercase query still finds IMP004.
        val main = search("imp004")
        main.assertRows("IMP004", cut = code)
        // An empty code with an address query matches both plants on Via Roma.
        main.search("", "via roma")
        main.assertRows("IMP001", "IMP002", cut = code)
        shadowOf(App.instance).grantPermissions(android.Manifest.permission.CAMERA)
        main.view<View>(R.id.buttonScan).performClick()
        idle()
        // The scan sheet is a child fragment tagged "dialog". Typing a code and confirming acts
        // like a scan.
        val sheet = main.currentFragment()!!.childFragmentManager.findFragmentByTag("dialog")!!.requireView()
        sheet.findViewById<EditText>(R.id.codeInput).setText("IMP002")
        sheet.findViewById<View>(R.id.confirmButton).performClick()
        main.assertRows("IMP002", cut = code)
        // A scan searches by code alone and clears the address field.
        assertEquals("", main.text(R.id.searchIndirizzo))
        main.search("IMP9", "")
        // A code matching no plant shows this toast and empties the list.
        waitFor("toast") { lastToast() == "Nessun impianto torvato" }
        main.assertRows()
    }

    @Test
    fun interventionHistoryNewestFirstOnlyMineAndDetails() {
        val main = search("IMP001")
        main.assertRows("IMP001", cut = code)
        // The row's intervention-history link opens that plant's interventions.
        main.clickRow(0, R.id.storicoInterventi)
        main.await<ListaStoricoInterventiFragment>()
        // Newest first: February 2025 above January 2025.
        main.assertRows("03/02/2025 | Sfiato impianto", "12/01/2025 | Sostituzione circolatore")
        // The filter keeps only the interventions of the logged-in technician.
        main.view<View>(R.id.filterCheck).performClick()
        main.assertRows("12/01/2025 | Sostituzione circolatore")
        main.clickRow(0)
        main.await<ListaGenericaFragment>()
        main.assertRows("Tecnico | Mario Rossi", "Esito | Positivo", "Buono | B2025/0020")
    }

    @Test
    fun plantHistoryNewestFirstAndDetails() {
        val main = search("IMP001")
        main.assertRows("IMP001", cut = code)
        main.clickRow(0, R.id.storicoImpianto)
        main.await<ListaStoricoImpiantoFragment>()
        main.assertRows("04/05/2025 | Spegnimento stagionale", "20/10/2024 | Prima accensione stagionale")
        // The second row, the older plant event, opens its detail rows.
        main.clickRow(1)
        main.await<ListaGenericaFragment>()
        main.assertRows("Stato impianto | Funzionante", "Buono | B2024/0311")
    }

    @Test
    fun callsListRowOpensThePlantHistories() {
        configure(server)
        val main = login("mario", "mario2026")
        main.view<View>(R.id.buttonChiamte).performClick()
        // Each pass opens one history link from the IMP001 row, checks it and goes back, so the
        // next pass starts from the calls list again.
        for ((link, rows) in listOf(R.id.storicoInterventi to arrayOf("Sfiato impianto", "Sostituzione circolatore"),
                R.id.storicoImpianto to arrayOf("Spegnimento stagionale", "Prima accensione stagionale"))) {
            main.await<ListaFragment>()
            // Calls arrive asynchronously, so the test waits until the IMP001 row is shown.
            waitFor("calls") { main.rows().any { "IMP001" in it } }
            main.clickRow(main.rows().indexOfFirst { "IMP001" in it }, link)
            // Keeps the text after " | " so only the descriptions are compared, not the dates.
            main.assertRows(*rows) { it.substringAfter(" | ") }
            main.onBackPressedDispatcher.onBackPressed()
        }
    }
}
