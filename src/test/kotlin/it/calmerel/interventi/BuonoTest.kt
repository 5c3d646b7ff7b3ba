/*
 * Robolectric tests that drive the buono screen end to end against a stub server. `saved` opens a
 * report, fills it in and saves it, which lands on the buono. The tests then check the rendered
 * text and go on to sign, close, share and sync. They verify three things: the visible menu, the
 * local queue read through AppViewModel's repository, and the JSON state and files the stub server
 * recorded.
 */
package it.calmerel.interventi

import android.content.Intent
import android.graphics.BitmapFactory
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.lifecycle.ViewModelProvider
import it.calmerel.interventi.data.AppViewModel
import it.calmerel.interventi.data.CodaCosa
import it.calmerel.interventi.ui.activity.MainActivity
import it.calmerel.interventi.ui.fragment.BuonoFragment
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BuonoTest {
    /**
     * JUnit creates a new test instance for each test method, so every test gets a freshly started
     * and configured server, and `stop` shuts it down afterwards.
     */
    private val server = startServer().also { configure(it) }

    @After
    fun stop() = server.stop()

    /** Opens the report, adds a closure code (and times, for luca) and saves: the buono opens. */
    private fun saved(user: String, seriale: String) = openReport(user, "${user}2026", seriale).apply {
        val det = currentFragment()!!
        // Adds closure codes 01 and 04, one per click of the add button, each chosen in the picker
        // that the click opens.
        for (c in listOf("01", "04")) { view<View>(R.id.buttonAddChiusura).performClick(); det.pick("$c ") }
        // Sets an interval from 08:00 to 09:00 on the report, for luca only.
        if (user == "luca") { det.time(R.id.oraInizio, 8, 0); det.time(R.id.oraFine, 9, 0) }
        view<View>(R.id.buttonSave).performClick()
        on("BuonoFragment")
    }

    /**
     * The cast throws if any other screen is current, so callers use this only after saving has
     * landed on the buono.
     */
    private fun MainActivity.buono() = currentFragment() as BuonoFragment

    /**
     * Inflates the fragment's options menu into a fresh MenuBuilder and keeps only the titles of
     * visible items. For example, this gives ["Chiudi"] before closing and ["Stampa"] after, so
     * tests can assert which actions each stage offers.
     */
    private fun MainActivity.menu() = MenuBuilder(this).also { buono().onCreateOptionsMenu(it, menuInflater) }
        .let { m -> (0 until m.size()).map { m.getItem(it) }.filter { it.isVisible }.map { it.title.toString() } }

    /**
     * Reads the local queue synchronously from the activity-scoped AppViewModel's repository
     * database.
     */
    private fun MainActivity.coda() = runBlocking { ViewModelProvider(this@coda)[AppViewModel::class.java].rep.db.getCoda() }

    /**
     * Starts a sync, then polls the local queue until `done` holds: empty when everything was
     * accepted, or a single item with a given server error.
     */
    private fun MainActivity.sync(done: (List<it.calmerel.interventi.data.CodaRoom>) -> Boolean) {
        ViewModelProvider(this)[AppViewModel::class.java].syncData()
        waitFor("sync") { done(coda()) }
    }

    @Test
    fun signCloseSyncAndShare() {
        // The signature flow scans the plant code first, which needs the camera permission.
        shadowOf(App.instance).grantPermissions(android.Manifest.permission.CAMERA)
        val main = saved("mario", "C0003")
        val texts = main.buono().requireView().texts()
        // Header, result, notes, the call fee and both prices must all appear as separate texts on
        // the buono.
        for (t in listOf("Termoservizi Lombardia S.r.l. - Via Solferino 7, 20900 Monza", "Guasto risolto, impianto funzionante",
                "Analisi di combustione con esito nei limiti", "Diritto di chiamata", "35,00 €", "15,00 €")) assertTrue(t, t in texts)
        // The work interval is shown as a time range such as "08:00 - 09:00".
        assertTrue(texts.any { Regex("\\d\\d:\\d\\d - \\d\\d:\\d\\d").matches(it) })
        assertTrue(main.view<ImageView>(R.id.image_logo).drawable != null)

        main.view<View>(R.id.firmaArea).performClick(); idle()
        main.buono().scan("IMP004") // the plant's code, then the signature
        val sheet = main.buono().sheet()
        sheet.findViewById<TextView>(R.id.tvNomeFirma).text = "Anna Colombo"
        // Draws one stroke of three events: down at (20,20) at t=0, move to (80,50) at 30 ms, up
        // at (140,80) at 60 ms. This leaves ink on the pad.
        for ((i, a) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex())
            sheet.findViewById<View>(R.id.signaturePad).dispatchTouchEvent(MotionEvent.obtain(0, i * 30L, a, 20f + i * 60, 20f + i * 30, 0))
        sheet.findViewById<View>(R.id.confirmButton).performClick(); idle()
        assertEquals("Anna Colombo", main.text(R.id.nomeIncaricato))
        assertTrue(main.view<ImageView>(R.id.firma).drawable != null)

        // A signed but open buono offers only closing.
        assertEquals(listOf("Chiudi"), main.menu())
        shadowOf(main).clickMenuItem(R.id.menu_id_chiudi); idle()
        main.buono().scan("IMP004")
        // Confirms closing after the plant code has been scanned again.
        yes()
        assertEquals(listOf("Stampa"), main.menu())
        shadowOf(main).clickMenuItem(R.id.menu_id_stampa); idle()
        yes() // no buono number before the sync: share anyway
        val share = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared image is offered through a content URI of the app's file provider authority,
        // not as a file path.
        assertTrue("${share.extras!!.get(Intent.EXTRA_STREAM)}".startsWith("content://it.calmerel.interventi.polo.dev/"))

        // An empty queue means the close and the upload were both accepted.
        main.sync { it.isEmpty() }
        val rapportini = server.state().getAsJsonObject("rapportini")
        // `single` also asserts that exactly one report reached the server.
        val numero = rapportini.keySet().single()
        assertEquals("Anna Colombo", rapportini.getAsJsonObject(numero).getAsJsonObject("input")["firma"].asString)
        // The stub serves the uploaded buono image under buoni/<number>.jpg, and the image must be
        // 1080 pixels wide.
        val jpg = java.net.URL(server.url() + "buoni/$numero.jpg").readBytes()
        assertEquals(1080, BitmapFactory.decodeByteArray(jpg, 0, jpg.size).width)

        // After the sync, reopening shows the number the server assigned and keeps the signer's
        // name.
        main.reopen("C0003", goStampa = true)
        assertEquals(numero, main.text(R.id.numeroBuono))
        assertEquals("Anna Colombo", main.text(R.id.nomeIncaricato))
        main.onBackPressedDispatcher.onBackPressed()
        main.on("ListaFragment")
    }

    @Test
    fun unsignedCloseAsksFirstAndAnUploadWithoutNumberStaysQueued() {
        val main = saved("luca", "M0004/2")
        val texts = main.buono().requireView().texts()
        assertTrue("Buono di manutenzione Manutenzione ordinaria caldaia" in texts)
        assertTrue("Pagamento" in texts && "Manodopera" !in texts) // luca: payment type, prices hidden

        main.view<View>(R.id.firmaArea).performClick(); idle()
        main.buono().sheet().findViewById<View>(R.id.confirmButton).performClick(); idle() // an empty pad signs nothing
        shadowOf(main).clickMenuItem(R.id.menu_id_chiudi); idle()
        // Closing without a signature first shows a warning whose text mentions the signature.
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.texts().any { "firma" in it })
        // Two dialogs are confirmed, the warning and then the close.
        yes()
        yes()
        assertEquals(listOf("Stampa"), main.menu())
        val coda = main.coda()
        // Closing queues two operations in this order: the job's close, then the buono upload.
        assertEquals(listOf(CodaCosa.MANUTENZIONE_CHIUDI, CodaCosa.UPLOAD_BUONO), coda.map { it.cosa })
        // With the close removed from the queue, the upload has no buono serial. The sync then
        // leaves it queued with that server error instead of emptying the queue.
        runBlocking { ViewModelProvider(main)[AppViewModel::class.java].rep.db.deleteCoda(coda[0].id) }
        main.sync { it.single().server_error == "Seriale buono mancante" }
    }
}
