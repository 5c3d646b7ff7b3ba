/*
 * Exercises Home's time-sheet entry from start to finish. Tests pick a contract, set times through
 * the MaterialTimePicker dialogs, save a running entry, reopen it, and then close or delete it.
 * The outcome is checked in the server's timbrature array. panel tells whether Home shows the
 * running-entry block, which is how the tests know an entry is open. The server address is
 * configured inside each test, before login.
 */
package it.calmerel.interventi

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.timepicker.MaterialTimePicker
import it.calmerel.interventi.ui.activity.MainActivity
import it.calmerel.interventi.ui.fragment.HomeFragment
import it.calmerel.interventi.ui.fragment.TimeSheetDetFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TimeSheetTest {
    private val server = startServer()

    @After
    fun stop() = server.stop()

    private fun timbrature() = server.mario().getAsJsonArray("timbrature")

    private fun MainActivity.panel() = view<View>(R.id.timeSheetWithData).visibility == View.VISIBLE

    /** Home's time-sheet button: the running entry, or a new one for the contract picked. */
    private fun MainActivity.open(commessa: String? = null): TimeSheetDetFragment {
        val home = await<HomeFragment>()
        view<View>(R.id.buttonTimeSheet).performClick()
        // Without a contract, the button is expected to reopen the running entry directly. With
        // one, the row of the "select" sheet that starts with that code is tapped.
        if (commessa != null) {
            waitFor("contracts") { home.childFragmentManager.findFragmentByTag("select")?.view != null }
            val list = home.childFragmentManager.findFragmentByTag("select")!!.requireView().findViewById<RecyclerView>(R.id.listActions)
            list.getChildAt(list.rowTexts().indexOfFirst { it.startsWith(commessa) }).performClick()
        }
        // The declared return type makes await wait for a TimeSheetDetFragment.
        return await()
    }

    /**
     * Start and end open pickers tagged "tagTime1" and "tagTime2", which are found by tag rather
     * than as the last child fragment.
     */
    private fun TimeSheetDetFragment.pick(field: Int, tag: String, h: Int, m: Int) {
        requireView().findViewById<View>(field).performClick()
        idle()
        val picker = childFragmentManager.findFragmentByTag(tag) as MaterialTimePicker
        picker.hour = h
        picker.minute = m
        picker.requireView().findViewById<View>(com.google.android.material.R.id.material_timepicker_ok_button).performClick()
        idle()
    }

    private fun MainActivity.field(id: Int) = currentFragment()!!.requireView().findViewById<EditText>(id)

    @Test
    fun startSaveReopenSaveAndCloseSendsTheEntry() {
        configure(server)
        val main = login("mario", "mario2026")
        val ts = main.open("CAN001")
        assertEquals("Cantiere Via Roma 12 - rifacimento centrale termica", main.text(R.id.cndescan))
        ts.pick(R.id.tvOraInizio, "tagTime1", 8, 0)
        ts.pick(R.id.tvOraFine, "tagTime2", 10, 15)
        main.field(R.id.tvOreViaggio).setText("1.5")
        main.field(R.id.tvNote).setText("Quadro elettrico")
        main.view<View>(R.id.buttonSave).performClick()
        main.await<HomeFragment>()
        waitFor("running-entry panel") { main.panel() }

        main.open()
        // Reopening is expected to show the values saved earlier, with the times formatted as
        // HH:mm.
        assertEquals(listOf("08:00", "10:15", "1.5", "Quadro elettrico"),
            listOf(R.id.tvOraInizio, R.id.tvOraFine, R.id.tvOreViaggio, R.id.tvNote).map { main.field(it).text.toString() })
        main.view<View>(R.id.buttonSaveClose).performClick()
        main.await<HomeFragment>()
        // Only save-and-close sends the entry. The server then holds exactly one entry, with hours
        // and minutes as separate fields ("8" and "0" for 08:00).
        waitFor("the server holds the entry") { timbrature().size() == 1 }
        assertFalse(main.panel())
        val t = timbrature()[0].asJsonObject
        assertEquals(listOf("CAN001", "8", "0", "10", "15", "1.5", "Quadro elettrico"),
            listOf("commessa", "oraIni", "minIni", "oraFin", "minFin", "oreViaggio", "note").map { t[it].asString })
    }

    @Test
    fun deleteDropsTheRunningEntry() {
        configure(server)
        val main = login("mario", "mario2026")
        main.open("CAN002").pick(R.id.tvOraInizio, "tagTime1", 8, 0)
        main.view<View>(R.id.buttonSave).performClick()
        main.await<HomeFragment>()
        waitFor("running-entry panel") { main.panel() }
        main.open()
        // The delete action is found by its "Elimina" text anywhere in the window, action bar
        // included, and is then confirmed.
        main.window.decorView.withText("Elimina")!!.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button1).performClick()
        main.await<HomeFragment>()
        waitFor("panel gone") { !main.panel() }
        // The extra second gives any late server call time to land before checking that nothing
        // was sent.
        idle(1000)
        assertEquals(0, timbrature().size())
    }

    /**
     * Save-and-close is expected to stay disabled until the end follows the start and travel hours
     * are filled in for this contract. An end of 9:00 after a 10:00 start shows "Errore". From
     * 10:00 to 12:00 with 0.5 travel hours, the total shows 2:30:00, meaning two hours plus half
     * an hour.
     */
    @Test
    fun saveAndCloseNeedsEndAfterStartAndTravelHoursWhenRequired() {
        configure(server)
        val main = login("mario", "mario2026")
        val ts = main.open("CAN001")
        val close = main.view<View>(R.id.buttonSaveClose)
        assertFalse(close.isEnabled)
        ts.pick(R.id.tvOraInizio, "tagTime1", 10, 0)
        ts.pick(R.id.tvOraFine, "tagTime2", 9, 0)
        assertFalse(close.isEnabled)
        assertEquals("Errore", main.text(R.id.oreTot))
        ts.pick(R.id.tvOraFine, "tagTime2", 12, 0)
        assertFalse(close.isEnabled)
        main.field(R.id.tvOreViaggio).setText("0.5")
        assertTrue(close.isEnabled)
        assertEquals("2:30:00", main.text(R.id.oreTot))
    }
}
