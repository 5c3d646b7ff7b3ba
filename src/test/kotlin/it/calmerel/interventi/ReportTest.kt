/*
 * Drives the report screen (DetFragment) end to end under Robolectric against a stub server. Each
 * test logs in, opens one call's report from the calls list, and works through it with taps,
 * pick-list sheets and time pickers. The private extensions wrap the shared helpers so that every
 * tap or row click is followed by a looper idle. That lets Room and server callbacks land before
 * the next assertion. Every test instance works against a server just started from the seed file,
 * and stop closes it after each test.
 */
package it.calmerel.interventi

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import it.calmerel.interventi.ui.activity.MainActivity
import it.calmerel.interventi.ui.fragment.BuonoFragment
import it.calmerel.interventi.ui.fragment.DetFragment
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReportTest {
    /**
     * The server is started and set as the app's server address when the test instance is built,
     * so it is ready before any login in the test body.
     */
    private val server = startServer().also { configure(it) }

    @After
    fun stop() = server.stop()

    private fun MainActivity.det() = currentFragment() as DetFragment
    private fun MainActivity.tap(id: Int) = view<View>(id).performClick().also { idle() }
    private fun MainActivity.rows() = view<RecyclerView>(R.id.list).rowTexts()
    /**
     * Keeps each row's first column: the text before the first " |" separator that rowTexts puts
     * between a row's texts. For example, "VASO-8L | Vaso d'espansione 8 litri | ..." gives
     * "VASO-8L".
     */
    private fun MainActivity.codes() = rows().map { it.substringBefore(" |") }
    /**
     * Index i counts the RecyclerView's current child views, not adapter positions; the idle lets
     * the screen the click opens appear.
     */
    private fun MainActivity.row(i: Int) = view<RecyclerView>(R.id.list).getChildAt(i).performClick().also { idle() }
    /**
     * Sets the text directly, as typing would, then moves the looper clock past the search delay
     * and idles so the results can arrive.
     */
    private fun MainActivity.type(id: Int, text: String) {
        view<TextView>(id).text = text
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // the search waits 1.5 s after typing
        idle(500)
    }

    /**
     * Three codes are added through the searchable pick list, then row 1 ("02") is replaced by
     * "05" and row 0 ("01") is removed, leaving 05 then 03. Eight more codes bring the list to 2 +
     * 8 = 10, at which point the add button is expected to be hidden.
     */
    @Test
    fun closureCodesAddReplaceRemoveUpToTen() {
        val main = openReport("luca", "luca2026", "C0008")
        val det = main.det()
        for (c in listOf("01", "02", "03")) { main.tap(R.id.buttonAddChiusura); det.pick("$c ", search = c) }
        val list = main.view<RecyclerView>(R.id.list)
        // These clicks skip the idle of tap because pick idles before it reads the sheet.
        list.getChildAt(1).performClick(); det.pick("05 ")
        list.getChildAt(0).performClick(); det.pick("Rimuovi")
        assertEquals(listOf("05 Ricarica gas", "03 Pulizia e regolazione"), list.rowTexts())
        for (c in listOf("01", "02", "04", "06", "07", "08", "09", "10")) { main.tap(R.id.buttonAddChiusura); det.pick("$c ") }
        assertEquals(10, list.rowTexts().size)
        assertEquals(View.GONE, main.view<View>(R.id.buttonAddChiusura).visibility)
    }

    /**
     * Save is expected to reject the report in a fixed order: first no closure code, then missing
     * times, then an end before the start (8:30 to 8:00).
     */
    @Test
    fun saveChecksLabourTotalAndReopenKeepsValues() {
        val main = openReport("luca", "luca2026", "C0008")
        val det = main.det()
        main.tap(R.id.buttonSave)
        assertEquals("Inserire almeno un codice di chiusura", lastToast())
        main.tap(R.id.buttonAddChiusura); det.pick("01 ")
        main.tap(R.id.buttonSave)
        assertEquals("Inserire ora inizio e fine", lastToast())
        det.time(R.id.oraInizio, 8, 30)
        det.time(R.id.oraFine, 8, 0)
        main.tap(R.id.buttonSave)
        assertEquals("Orario non congruo", lastToast())
        // From 8:30 to 12:00 the report counts 3.5 hours, shown as 3:30:00, and the amounts below
        // follow from that.
        det.time(R.id.oraFine, 12, 0)
        assertEquals("3:30:00", main.text(R.id.oreTot))
        assertEquals("122,50", main.text(R.id.manodopera)) // 35 €/h x 3.5 h
        assertEquals("182,50", main.text(R.id.totale)) // + 35 diritto + 25 viaggio
        main.view<TextView>(R.id.speseViaggio).text = "10,00"
        // Lowering travel costs to 10,00 lowers the total by 15: 122,50 + 35 + 10 = 167,50.
        assertEquals("167,50", main.text(R.id.totale))
        // The reload button is expected to restore the default 25,00 travel charge.
        main.tap(R.id.reloadSpeseViaggio)
        assertEquals("25,00", main.text(R.id.speseViaggio))
        main.view<TextView>(R.id.manodopera).text = "100,00"
        main.view<TextView>(R.id.speseViaggio).text = "10,00"
        for ((field, value) in listOf(R.id.statoImpianto to "Funzionante", R.id.esitoIntervento to "Positivo",
                R.id.pagamento to "Bonifico", R.id.causale to "In garanzia")) {
            main.tap(field); det.pick(value)
            assertEquals(value, main.text(field))
        }
        // The whole visible form is captured as text just before saving, then compared field for
        // field with the reopened report.
        val form = det.requireView().texts()
        assertTrue("Impianto: IMP006" in form)
        main.tap(R.id.buttonSave)
        // Saving is expected to move on to BuonoFragment; only then is the report reopened from
        // the calls list.
        waitFor("buono") { main.currentFragment() is BuonoFragment }
        main.reopen("C0008")
        assertEquals(form, main.det().requireView().texts())
    }

    /**
     * Setting the start to 00:00 makes the running total equal the time of day. The wait compares
     * that total in seconds with LocalTime.now, within a 5-second tolerance, advancing the looper
     * clock one second per round.
     */
    @Test
    fun automaticTimesRunFromTheStartAndTheDateOnlyGoesBack() {
        val main = openReport("mario", "mario2026", "C0003")
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), main.text(R.id.dataRapportino))
        main.det().modelData.edit.input.apply { oraIniRapportino = "0"; minIniRapportino = "0" }
        waitFor("the time since the start") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val t = main.text(R.id.oreTot).split(":").mapNotNull { it.toIntOrNull() }
            t.size == 3 && Math.abs(t[0] * 3600 + t[1] * 60 + t[2] - LocalTime.now().toSecondOfDay()) < 5
        }
        main.tap(R.id.dataRapportino)
        // The date field opens a MaterialDatePicker under tag "tagDate1", and its constraints are
        // read back from the picker's arguments bundle.
        val picker = main.det().childFragmentManager.findFragmentByTag("tagDate1") as MaterialDatePicker<*>
        val range = picker.requireArguments().getParcelable("CALENDAR_CONSTRAINTS_KEY", CalendarConstraints::class.java)!!
        // 86_400_000 ms is one day, so today must be selectable and tomorrow must not be.
        assertTrue(range.dateValidator.isValid(MaterialDatePicker.todayInUtcMilliseconds()))
        assertFalse(range.dateValidator.isValid(MaterialDatePicker.todayInUtcMilliseconds() + 86_400_000))
    }

    /**
     * The causale field opens a sheet. After the activity is recreated, the new report screen is
     * expected to have no child fragments at all.
     */
    @Test
    fun aSheetOpenWhenTheScreenIsRecreatedCloses() {
        val main = openReport("mario", "mario2026", "C0003")
        main.tap(R.id.causale)
        main.recreate()
        idle()
        // recreate replaces the activity instance, so the resumed MainActivity is looked up again;
        // single fails unless exactly one is resumed.
        val again = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).filterIsInstance<MainActivity>().single()
        waitFor("the report") { again.currentFragment()?.view?.visibility == View.VISIBLE }
        assertEquals(emptyList<Fragment>(), again.det().childFragmentManager.fragments)
    }

    @Test
    fun plantComponentsAndArticlesFollowTheEdit() {
        val main = openReport("mario", "mario2026", "C0003")
        main.tap(R.id.buttonArticoli)
        main.on("ListaArticoliFragment")
        assertEquals(listOf("VASO-8L", "TERM-WIFI"), main.codes())
        // Removing a quantity of 1 from the first installed component is expected to mark its row
        // "Eliminati | 1".
        main.row(0) // an installed component: remove a quantity
        main.view<TextView>(R.id.qta).text = "1"
        main.tap(R.id.buttonConferma)
        assertTrue(main.rows()[0].endsWith("Eliminati | 1"))
        // The camera permission is granted first, so the scan button opens the sheet into which
        // the code is typed.
        shadowOf(App.instance).grantPermissions(android.Manifest.permission.CAMERA)
        main.tap(R.id.buttonScan)
        main.currentFragment()!!.scan("TERM")
        assertEquals(listOf("TERM-WIFI"), main.codes())
        main.view<TextView>(R.id.searchInput).text = ""

        shadowOf(main).clickMenuItem(R.id.menu_id_add)
        main.on("ListaCercaArticoliFragment")
        // "circ" matches an article code; after tipoDescrizione is tapped, "espansione" is
        // expected to find the article through its description.
        main.type(R.id.searchInput, "circ")
        assertEquals(listOf("CIRC-25-60"), main.codes())
        main.tap(R.id.tipoDescrizione)
        main.type(R.id.searchInput, "espansione")
        // pick matches rows by containment, so "Magazzino centrale" selects the warehouse whose
        // full label is checked after reopening.
        main.tap(R.id.maga); main.currentFragment()!!.pick("Magazzino centrale")
        main.tap(R.id.buttonScan); main.currentFragment()!!.scan("espansione") // searches at once
        idle(500)
        assertEquals(listOf("VASO-8L | Vaso d'espansione 8 litri | Quantità | 10 | Prezzo | 32,00 €"), main.rows())
        main.row(0) // add 2 of it, before the scanned text's typing delay is over
        // row(0) idles only briefly, so the scanned text's delayed search is still pending. The
        // 2-second idle lets it fire while the quantity screen is open, and the temporary handler
        // records any exception thrown on this thread meanwhile.
        var crash: Throwable? = null
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crash = e }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        Thread.currentThread().uncaughtExceptionHandler = null
        assertNull(crash)
        main.view<TextView>(R.id.qta).text = "2"
        main.tap(R.id.buttonConferma)
        main.onBackPressedDispatcher.onBackPressed()
        main.on("ListaArticoliFragment")
        // The test expects the added quantity to be listed first and the plant's components after
        // it, so the same code appears twice.
        assertEquals(listOf("VASO-8L", "VASO-8L", "TERM-WIFI"), main.codes()) // added first, then the plant's
        assertTrue("Aggiunti | 2" in main.rows()[0])
        assertTrue(main.rows()[1].endsWith("Eliminati | 1"))
        main.onBackPressedDispatcher.onBackPressed()
        main.on("DetFragment")
        // Back on the report, the counters are expected to read 2 components, 2 new and 1 removed.
        assertEquals(listOf("2", "2", "1"), listOf(R.id.countComposizione, R.id.countNew, R.id.countDel).map { main.text(it) })

        main.tap(R.id.buttonArticoli)
        main.row(0) // the added article: removed after confirming
        // yes confirms the removal dialog, after which only the two component rows remain.
        yes()
        assertEquals(2, main.rows().size)
        // After reopening, no new articles are counted, and the search screen recalls the last
        // warehouse picked.
        main.reopen("C0003")
        assertEquals("0", main.text(R.id.countNew))
        main.tap(R.id.buttonArticoli)
        shadowOf(main).clickMenuItem(R.id.menu_id_add)
        main.on("ListaCercaArticoliFragment")
        assertEquals("Magazzino centrale Milano", main.text(R.id.maga))
    }
}
