/*
 * Robolectric tests of the calls and jobs lists for mario. `setUp` logs in and waits for the first
 * download. The helpers open a list, tap a button on the row that shows some text, confirm
 * dialogs, and read a record's state from the stub server. Accepting and rejecting are queued
 * locally and reach the server when going back to Home, while a release is sent at once.
 */
package it.calmerel.interventi

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.datastore.preferences.core.edit
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import it.calmerel.interventi.data.SERVER_URL
import it.calmerel.interventi.data.getDataStore
import it.calmerel.interventi.ui.activity.MainActivity
import it.calmerel.interventi.ui.fragment.AltroFragment
import it.calmerel.interventi.ui.fragment.AnagraficaFragment
import it.calmerel.interventi.ui.fragment.BuonoFragment
import it.calmerel.interventi.ui.fragment.DetFragment
import it.calmerel.interventi.ui.fragment.ListaFragment
import it.calmerel.interventi.ui.fragment.ListaStoricoImpiantoFragment
import it.calmerel.interventi.ui.fragment.ListaStoricoInterventiFragment
import it.calmerel.interventi.ui.widget.BottomSheetSelect
import it.calmerel.interventi.ui.widget.CameraBottomSheet
import kotlin.reflect.KClass
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ListaTest {
    private val server = startServer()
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        configure(server)
        shadowOf(App.instance).grantPermissions(Manifest.permission.CAMERA)
        main = login("mario", "mario2026")
        waitFor("first download") { main.text(R.id.countManutenzioniDaAccettare) == "2" }
    }

    @After
    fun tearDown() = server.stop()

    private fun lista() = main.currentFragment() as ListaFragment

    /**
     * Runs pending UI work first so the rows reflect the latest filter or change.
     */
    private fun rows(): List<String> {
        idle()
        return lista().requireView().findViewById<RecyclerView>(R.id.list).rowTexts()
    }

    private fun open(button: Int): List<String> {
        main.view<View>(button).performClick()
        // Waits for a ListaFragment with at least one row. A missing fragment or adapter counts as
        // zero.
        waitFor("list") { (main.currentFragment() as? ListaFragment)?.adapter?.itemCount ?: 0 > 0 }
        return rows()
    }

    /** Taps a button of the first row that shows that text. */
    private fun tap(text: String, button: Int) {
        // Only children currently attached to the RecyclerView are searched. `first` throws if no
        // row contains the text.
        val list = lista().requireView().findViewById<RecyclerView>(R.id.list)
        list.rowTexts()
        (0 until list.childCount).map { list.getChildAt(it) }.first { text in it.texts().joinToString() }
            .findViewById<View>(button).performClick()
        idle()
    }

    private fun confirm() {
        // Waits until a dialog with a positive button is showing, presses it, then lets the UI
        // settle.
        waitFor("confirmation") { ShadowDialog.getLatestDialog()?.run { isShowing && findViewById<View>(R.id.button1) != null } == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button1).performClick()
        idle()
    }

    /**
     * Returns the state of the first record in mario's `kind` array whose `key` equals `value`.
     * When `row` is given, its mprownum must also match. For example, ("manutenzioni", "mpserial",
     * "M0001", 2) selects the second row of that job. Throws if nothing matches.
     */
    private fun stato(kind: String, key: String, value: String, row: Int? = null): String =
        server.mario().getAsJsonArray(kind).map { it.asJsonObject }
            .first { it.get(key).asString == value && (row == null || it.get("mprownum").asInt == row) }.get("stato").asString

    /** Back to Home, which sends the queue. */
    private fun syncAndWait(what: String, cond: () -> Boolean) {
        main.onBackPressedDispatcher.onBackPressed()
        waitFor(what, cond = cond)
    }

    @Test
    fun listsNarrowBySearchAndSharedStatusFilter() {
        // The seed has five calls. A text search for "circolatore" narrows them to the one about
        // the water leak.
        assertEquals(5, open(R.id.buttonChiamte).size)
        lista().requireView().findViewById<EditText>(R.id.searchInput).setText("circolatore")
        assertTrue(rows().single().contains("Perdita d'acqua"))
        lista().requireView().findViewById<EditText>(R.id.searchInput).setText("")
        // Each status checkbox on its own must leave only rows whose second " | " column equals
        // that status.
        for ((id, stato) in listOf(R.id.filterCheckDaAccettare to "Da accettare", R.id.filterCheckAccettate to "Accettata",
                R.id.filterCheckCompletate to "Chiusa", R.id.filterCheckRifiutate to "Rifiutata")) {
            val box = lista().requireView().findViewById<CheckBox>(id)
            box.isChecked = true
            assertEquals(listOf(stato), rows().map { it.split(" | ")[1] }.distinct())
            box.isChecked = false
        }
        assertEquals(5, rows().size) // none checked shows all
        // The status filter is shared between lists. A box checked on calls stays checked on jobs,
        // which then shows only the closed one.
        lista().requireView().findViewById<CheckBox>(R.id.filterCheckCompletate).isChecked = true
        main.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(open(R.id.buttonManutenzioni).single().contains("Sanificazione split"))
        assertTrue(lista().requireView().findViewById<CheckBox>(R.id.filterCheckCompletate).isChecked)
    }

    @Test
    fun acceptCallWithAndWithoutPlantCode() {
        open(R.id.buttonChiamte)
        tap("Caldaia in blocco", R.id.buttonAccetta)
        // Accepting needs a scan of the call's plant. A different plant's code is refused with a
        // toast.
        lista().scan("IMP004")
        assertEquals("Barcode errato", lastToast())
        lista().scan("IMP001")
        confirm()
        // With the barcode check turned off, the next accept needs only the confirmation.
        App.instance.appConfig.chiamateAccettaBarcode = false
        tap("Preventivo sostituzione", R.id.buttonAccetta)
        confirm()
        // Three accepted rows: the call accepted in the seed plus the two just accepted.
        waitFor("accepted here") { rows().count { "Accettata" in it } == 3 }
        // Going back to Home sends the queue, and both calls become ACCETTATA on the server.
        syncAndWait("accepted on the server") { stato("chiamate", "idx", "1") == "ACCETTATA" && stato("chiamate", "idx", "2") == "ACCETTATA" }
    }

    @Test
    fun rejectCall() {
        open(R.id.buttonChiamte)
        tap("Preventivo sostituzione", R.id.buttonRifiuta)
        // Rejecting also asks for the plant scan.
        lista().scan("IMP003")
        confirm()
        // Two rejected rows: the seed's rejected call plus this one.
        waitFor("rejected here") { rows().count { "Rifiutata" in it } == 2 }
        syncAndWait("rejected on the server") { stato("chiamate", "idx", "2") == "RIFIUTATA" }
    }

    @Test
    fun releaseAcceptedCallAndJob() {
        open(R.id.buttonChiamte)
        tap("Perdita d'acqua", R.id.buttonRilascia)
        confirm()
        // A release is sent right away: the server state changes without going back to Home.
        waitFor("call released") { stato("chiamate", "idx", "3") == "DA_ACCETTARE" }
        waitFor("list shows it") { rows().none { "Accettata" in it } }
        main.onBackPressedDispatcher.onBackPressed()
        idle()
        open(R.id.buttonManutenzioni)
        tap("Verifica vaso", R.id.buttonRilascia)
        confirm()
        waitFor("job released") { stato("manutenzioni", "mpserial", "M0002") == "DA_ACCETTARE" }
        waitFor("list shows it") { rows().none { "Accettata" in it } }
        // The only job of its plant still to accept: a plain confirmation.
        tap("Verifica vaso", R.id.buttonAccetta)
        lista().scan("IMP004")
        confirm()
        waitFor("accepted again") { rows().any { "Accettata" in it } }
        // Released before any sync: the queued accept reaches the server first.
        tap("Verifica vaso", R.id.buttonRilascia)
        confirm()
        waitFor("released again") { rows().none { "Accettata" in it } }
        assertEquals("DA_ACCETTARE", stato("manutenzioni", "mpserial", "M0002"))
    }

    @Test
    fun releaseWithoutServerKeepsTheCallAccepted() {
        open(R.id.buttonChiamte)
        // Points the app at port 1 on localhost so the release cannot reach any server.
        runBlocking { getDataStore(App.instance).edit { it[SERVER_URL] = "http://127.0.0.1:1/" } }
        tap("Perdita d'acqua", R.id.buttonRilascia)
        confirm()
        waitFor("error shown") { lastToast() == "Nessuna connessione a internet" }
        assertFalse(main.loading.isShowing)
        // A failed release shows the connection toast and leaves the call accepted.
        assertTrue(rows().single { "Perdita d'acqua" in it }.contains("Accettata"))
    }

    @Test
    fun acceptSeveralJobsOfOnePlantFromTheSheet() {
        open(R.id.buttonManutenzioni)
        tap("Pulizia bruciatore", R.id.buttonAccetta)
        // Scanning a plant with several jobs to accept opens a selection sheet tagged "select"
        // that lists them.
        lista().scan("IMP001")
        waitFor("selection sheet") { lista().childFragmentManager.findFragmentByTag("select")?.view != null }
        val sheet = lista().childFragmentManager.findFragmentByTag("select") as BottomSheetSelect
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.listActions)
        assertEquals(listOf("Manutenzione ordinaria caldaia", "Analisi fumi"), list.rowTexts())
        (0 until list.childCount).forEach { list.getChildAt(it).findViewById<CheckBox>(R.id.checkbox).isChecked = true }
        sheet.requireView().findViewById<View>(R.id.button1).performClick()
        waitFor("both accepted here") { rows().count { "Accettata" in it } == 3 }
        syncAndWait("both accepted") {
            // Both rows of job M0001 are told apart by mprownum.
            stato("manutenzioni", "mpserial", "M0001", 1) == "ACCETTATA" && stato("manutenzioni", "mpserial", "M0001", 2) == "ACCETTATA"
        }
    }

    @Test
    fun phoneAndMapStartTheirApps() {
        open(R.id.buttonChiamte)
        tap("Caldaia in blocco", R.id.buttonCall)
        val dial = shadowOf(main).nextStartedActivity
        // The phone number is sent URL-encoded in a dial intent, so spaces appear as %20.
        assertEquals(Intent.ACTION_DIAL to "tel:02%207260%201144", dial.action to dial.dataString)
        tap("Caldaia in blocco", R.id.buttonMap)
        // The map link is a geo query on the call's encoded address.
        assertEquals("geo:0,0?q=Via%20Roma%2012%2C%20Milano%20(MI)", shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun rowLinksOpenHistoryCustomerAndAltro() {
        open(R.id.buttonChiamte)
        // Taps a row link, waits for the target list, checks its type, joins its rows with " / ",
        // then goes back to a filled calls list.
        fun screen(link: Int, screen: KClass<out Fragment>): String {
            tap("Caldaia in blocco", link)
            waitFor(screen.simpleName!!) { main.currentFragment()?.view?.findViewById<RecyclerView>(R.id.list)?.adapter?.itemCount ?: 0 > 0 }
            assertTrue(screen.isInstance(main.currentFragment()))
            val shown = main.currentFragment()!!.requireView().findViewById<RecyclerView>(R.id.list).rowTexts().joinToString(" / ")
            main.onBackPressedDispatcher.onBackPressed()
            waitFor("list again") { main.currentFragment() is ListaFragment && rows().isNotEmpty() }
            return shown
        }
        assertTrue(screen(R.id.storicoImpianto, ListaStoricoImpiantoFragment::class).contains("Spegnimento stagionale"))
        assertTrue(screen(R.id.storicoInterventi, ListaStoricoInterventiFragment::class).contains("Sfiato impianto"))
        assertTrue(screen(R.id.anagrafica, AnagraficaFragment::class).contains("Ragione sociale | Condominio Giardino"))
        assertEquals("Referente | Sig.ra Galli (amministratore) / Urgenza | Alta", screen(R.id.buttonAltro, AltroFragment::class))
    }

    @Test
    fun openReportOrBuono() {
        open(R.id.buttonChiamte)
        // Closing a call asks for the plant scan and then a confirmation before the report opens.
        tap("Perdita d'acqua", R.id.buttonChudi)
        lista().scan("IMP004")
        confirm() // DPI
        waitFor("report") { main.currentFragment() is DetFragment }
        main.onBackPressedDispatcher.onBackPressed()
        waitFor("list again") { main.currentFragment() is ListaFragment && rows().isNotEmpty() }
        // The print button on a closed call opens its buono.
        tap("Odore di gas", R.id.buttonStampa)
        waitFor("buono") { main.currentFragment() is BuonoFragment }
    }

    @Test
    fun scannedPlantCodeOpensItsList() {
        val home = main.currentFragment()!!
        main.view<View>(R.id.buttonScan).performClick()
        idle()
        // A code of no known plant only shows a toast.
        home.scan("IMP999")
        assertEquals("Impianto non trovato per questo barcode", lastToast())
        home.scan("IMP001")
        // A known code opens a list of that plant's three items, titled with the plant code.
        waitFor("plant list") { (main.currentFragment() as? ListaFragment)?.adapter?.itemCount == 3 }
        assertEquals("Impianto IMP001", main.supportActionBar?.title)
        lista().requireView().findViewById<View>(R.id.buttonScan).performClick()
        idle()
        // Scanning from the plant list switches it to the other plant, which has two items.
        lista().scan("IMP004")
        waitFor("other plant") { main.supportActionBar?.title == "Impianto IMP004" && lista().adapter.itemCount == 2 }
    }
}
