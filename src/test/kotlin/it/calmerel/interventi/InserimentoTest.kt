/*
 * Robolectric tests of inserting a new call. The calls list's menu opens the insert screen, where
 * the tests run searches in three modes. Picking a result and confirming sends the new call to the
 * stub server and opens its report, and the tests check the server's calls array and the list
 * afterwards.
 */
package it.calmerel.interventi

import android.view.View
import android.widget.EditText
import it.calmerel.interventi.models.OutputRicerca
import it.calmerel.interventi.ui.activity.MainActivity
import it.calmerel.interventi.ui.fragment.DetFragment
import it.calmerel.interventi.ui.fragment.InserimentoFragment
import it.calmerel.interventi.ui.fragment.ListaFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InserimentoTest {
    private val server = startServer()

    @After
    fun stop() = server.stop()

    /**
     * The seed gives mario five calls, so the tests compare against 5 and 6.
     */
    private fun chiamate() = server.mario().getAsJsonArray("chiamate")

    /** The calls list's "Aggiungi" menu opens the insert screen. */
    private fun open(): MainActivity {
        configure(server)
        val main = login("mario", "mario2026")
        main.view<View>(R.id.buttonChiamte).performClick()
        main.await<ListaFragment>()
        // Lets the menu be laid out before the "Aggiungi" item is searched by its text.
        idle()
        main.window.decorView.withText("Aggiungi")!!.performClick()
        main.await<InserimentoFragment>()
        return main
    }

    /**
     * Fills each field id with its text, then searches. With no pairs it searches with the fields
     * as they stand.
     */
    private fun MainActivity.search(vararg fields: Pair<Int, String>) {
        fields.forEach { (id, text) -> view<EditText>(id).setText(text) }
        view<View>(R.id.buttonCerca).performClick()
    }

    @Test
    fun insertsACallForThePickedPlantAndContract() {
        val main = open()
        main.search(R.id.searchCliente to "giardino")
        // Both plants of the matching customer are listed, compared on the part before " | ".
        main.assertRows("IMP001 - Condominio Giardino", "IMP002 - Condominio Giardino") { it.substringBefore(" | ") }
        main.clickRow(1)
        // button1 is the dialog's positive button, which confirms inserting a call for the second
        // plant.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button1).performClick()
        main.await<DetFragment>()
        waitFor("the new call's report") { main.currentFragment()!!.requireView().texts().contains("Chiamata inserita") }
        // The loading dialog must be dismissed once the report is open.
        assertFalse(main.loading.isShowing)
        val nuova = chiamate().last().asJsonObject
        assertEquals(6, chiamate().size())
        assertEquals("IMP002", nuova["codimp"].asString)
        // The new call's notes carry the picked contract's code.
        assertTrue(nuova["note"].asString.contains("COM2026-01"))
        main.onBackPressedDispatcher.onBackPressed()
        main.await<ListaFragment>()
        waitFor("the new call in the list") { main.rows().any { "Chiamata inserita" in it && "IMP002" in it } }
    }

    @Test
    fun searchModesSendTheirFilters() {
        val main = open()
        assertTrue(main.view<android.widget.RadioButton>(R.id.tipo1).isChecked)
        // Clears the customer field and searches by contract text alone.
        main.search(R.id.searchCliente to "", R.id.searchCommessa to "caldaia")
        main.assertRows("IMP004 - Studio Dentistico Colombo | Via Garibaldi 8, Monza (MB)\nConduzione caldaia studio medico")
        // Only the contract field changes and the customer field stays empty. A search with no
        // match shows this toast and an empty list.
        main.search(R.id.searchCommessa to "nessuna")
        waitFor("toast") { lastToast() == "Nessun dato torvato" }
        main.assertRows()
        main.view<View>(R.id.tipo2).performClick()
        // The second mode hides the customer field and searches by plant code and address. Here
        // "imp00" plus "monza" leaves one plant.
        assertEquals(View.GONE, main.view<View>(R.id.searchClienteLayout).visibility)
        main.search(R.id.searchCodiceImpianto to "imp00", R.id.searchIndirizzo to "monza")
        main.assertRows("IMP004 - Studio Dentistico Colombo | Via Garibaldi 8, Monza (MB)\nConduzione caldaia studio medico")
        main.view<View>(R.id.tipo3).performClick()
        main.search()
        // The third mode shows the same plant but without the contract line.
        main.assertRows("IMP004 - Studio Dentistico Colombo | Via Garibaldi 8, Monza (MB)")
    }

    @Test
    fun aRowWithoutPlantCodeOnlyToasts() {
        val main = open()
        (main.currentFragment() as InserimentoFragment).adapter.submitList(listOf(OutputRicerca(codiceCommessa = "COM2026-01", cliente = "X")))
        main.assertRows("X")
        main.clickRow(0)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button1).performClick()
        idle()
        assertEquals("Dati senza codice impianto", lastToast())
        // Still five calls on the server: nothing was sent, and the screen stays on insert.
        assertEquals(5, chiamate().size())
        assertTrue(main.currentFragment() is InserimentoFragment)
    }
}
