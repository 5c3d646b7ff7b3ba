/*
 * Covers the offline action queue and Home's counters. Each test logs in against its own stub
 * server, then either enqueues actions through the repository or makes the server unreachable. It
 * runs a sync and checks both the local queue of CodaRoom rows and the server's live data through
 * stato. Logout, connectivity monitoring and the notification permission request are checked too.
 * rep comes from HomeFragment lazily, so setUp must read it while Home is the current screen.
 */
package it.calmerel.interventi

import android.Manifest
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import it.calmerel.interventi.data.CodaCosa
import it.calmerel.interventi.data.CodaRoom
import androidx.datastore.preferences.core.edit
import it.calmerel.interventi.data.SERVER_URL
import it.calmerel.interventi.data.getDataStore
import it.calmerel.interventi.models.ChiamateAccettaInput
import it.calmerel.interventi.models.RapportinoInput
import it.calmerel.interventi.service.NetworkMonitoring
import it.calmerel.interventi.service.SyncManager
import it.calmerel.interventi.ui.activity.MainActivity
import it.calmerel.interventi.ui.activity.StartActivity
import it.calmerel.interventi.ui.fragment.HomeFragment
import it.calmerel.interventi.ui.fragment.SyncFragment
import it.calmerel.stub.StubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private lateinit var server: StubServer
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        server = startServer()
        configure(server)
        main = login("mario", "mario2026")
        // Reading rep initializes the lazy property from HomeFragment's model now. Tests that
        // later navigate to the sync screen keep the same repository instead of casting a screen
        // that is no longer Home.
        rep
    }

    @After
    fun tearDown() = server.stop()

    /**
     * The cast holds only while Home is the current screen.
     */
    private val home get() = main.currentFragment() as HomeFragment
    private val rep by lazy { home.modelApp.rep }
    /**
     * Reads the stato of the call whose chserial matches from the server's current data; first
     * throws if no call has that serial.
     */
    private fun stato(seriale: String) = server.mario()
        .getAsJsonArray("chiamate").map { it.asJsonObject }.first { it["chserial"].asString == seriale }["stato"].asString
    private fun coda() = runBlocking { rep.db.getCoda() }
    /**
     * Asks Home's model to sync, then gives the background work 1.5 seconds.
     */
    private fun sync() {
        home.modelApp.syncData()
        idle(1500)
    }

    @Test
    fun homeCountsTheSeedItemsByState() {
        // The seed gives 2, 1 and 1 items per state, for both calls and maintenance.
        waitFor("counters") { main.text(R.id.countChiamateDaAccettare) == "2" && main.text(R.id.countManutenzioniDaAccettare) == "2" }
        assertEquals(listOf("2", "1", "1"), listOf(R.id.countChiamateDaAccettare, R.id.countChiamateDaFare, R.id.countChiamateFatte).map { main.text(it) })
        assertEquals(listOf("2", "1", "1"), listOf(R.id.countManutenzioniDaAccettare, R.id.countManutenzioniDaFare, R.id.countManutenzioniFatte).map { main.text(it) })
    }

    @Test
    fun anActionQueuedOfflineIsSentOnceTheServerIsBack() {
        // Port 1 on localhost is not expected to accept connections, so accepting C0001 cannot
        // reach the server and is queued.
        runBlocking { getDataStore(App.instance).edit { it[SERVER_URL] = "http://127.0.0.1:1/" } }
        home.model.chiamataAccetta(ChiamateAccettaInput(1, ""))
        waitFor("sync button") { main.view<View>(R.id.buttonSync).visibility == View.VISIBLE }
        // The count of calls to do is expected to go from 1 to 2 locally, although the server was
        // never reached.
        assertEquals("2", main.text(R.id.countChiamateDaFare))
        // With the server still unreachable, sync leaves the one queued action in place.
        sync()
        assertEquals(1, coda().size)
        main.view<View>(R.id.buttonSync).performClick()
        idle()
        val rows = (main.currentFragment() as SyncFragment).view!!.findViewById<RecyclerView>(R.id.list).rowTexts()
        assertEquals(listOf("C0001 | Accetta chiamata | Elimina"), rows)
        // Restoring the server address and returning to Home lets the queue drain; the server then
        // shows the call accepted.
        configure(server)
        main.navController().popBackStack()
        idle()
        waitFor("sync") { coda().isEmpty() }
        assertEquals("ACCETTATA", stato("C0001"))
        waitFor("no sync button") { main.view<View>(R.id.buttonSync).visibility != View.VISIBLE }
    }

    /**
     * C0003 is enqueued twice and C0001 once. C0003's accept is refused and keeps the server's
     * message. Its later refuse stays queued without an error, behind the refused action. C0001's
     * accept goes through and leaves the queue.
     */
    @Test
    fun aRefusedActionKeepsTheServerErrorAndBlocksOnlyItsItem() {
        // C0003 is already accepted on the server: accepting it again is refused.
        runBlocking {
            rep.enqueue(CodaCosa.CHIAMATA_ACCETTA, rep.getItem("C0003")!!)
            rep.enqueue(CodaCosa.CHIAMATA_RIFIUTA, rep.getItem("C0003")!!)
            rep.enqueue(CodaCosa.CHIAMATA_ACCETTA, rep.getItem("C0001")!!)
            SyncManager(rep).sync()
        }
        val left = coda()
        assertEquals(listOf(CodaCosa.CHIAMATA_ACCETTA, CodaCosa.CHIAMATA_RIFIUTA), left.map { it.cosa })
        assertTrue(left[0].server_error!!.isNotBlank())
        assertNull(left[1].server_error)
        assertEquals("ACCETTATA", stato("C0001"))
        assertEquals("ACCETTATA", stato("C0003"))
    }

    @Test
    fun syncScreenDeletesOneActionOrAllThoseOfItsItem() {
        runBlocking {
            // Rows are written straight into the database, two for C0003 and one for C0001, so no
            // sync runs before the screen opens.
            rep.db.upsertCoda(CodaRoom(CodaCosa.CHIAMATA_CHIUDI, "C0003", input = RapportinoInput("C0003"), server_error = "Errore"))
            rep.db.upsertCoda(CodaRoom(CodaCosa.UPLOAD_BUONO, "C0003"))
            rep.db.upsertCoda(CodaRoom(CodaCosa.CHIAMATA_ACCETTA, "C0001", server_error = "Errore"))
        }
        main.navController().navigate(R.id.syncFragment)
        idle()
        val list = main.currentFragment()!!.view!!.findViewById<RecyclerView>(R.id.list)
        // Lays out the list first so getChildAt finds the row, taps the row's delete button, then
        // picks a dialog button. button1 deletes that row only, while button1bis deletes every row
        // of the same item.
        fun delete(row: Int, button: Int) {
            list.rowTexts()
            list.getChildAt(row).findViewById<View>(R.id.buttonDelete).performClick()
            idle()
            ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
            idle(500)
        }
        // Row 2 is C0001's action; deleting it leaves C0003's two.
        delete(2, R.id.button1)
        assertEquals(listOf("C0003", "C0003"), coda().map { it.link })
        delete(0, R.id.button1bis)
        assertTrue(coda().isEmpty())
    }

    /**
     * While the queue holds an action, logout is expected to show a refusal toast. Once a sync
     * empties the queue, confirming the logout dialog clears the token, starts StartActivity and
     * leaves no calls in the database.
     */
    @Test
    fun logoutIsRefusedWhileTheQueueHoldsActionsAndDoneOnceEmpty() {
        runBlocking { rep.enqueue(CodaCosa.CHIAMATA_ACCETTA, rep.getItem("C0001")!!) }
        waitFor("sync button") { main.view<View>(R.id.buttonSync).visibility == View.VISIBLE }
        shadowOf(main).clickMenuItem(R.id.menu_logout)
        idle()
        assertTrue(lastToast()!!.startsWith("Non puoi fare il logout"))
        sync()
        waitFor("queue sent") { main.view<View>(R.id.buttonSync).visibility != View.VISIBLE }
        shadowOf(main).clickMenuItem(R.id.menu_logout)
        idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button1).performClick()
        waitFor("logged out") { App.instance.token.value == null }
        assertEquals(StartActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertTrue(runBlocking { rep.observeChiamate().first() }.isEmpty())
    }

    @Test
    fun networkStatusFollowsTheConnectivityService() = runBlocking {
        val cm = App.instance.getSystemService(ConnectivityManager::class.java)
        val net = NetworkMonitoring(App.instance)
        assertTrue(net.isConnected())
        assertTrue(net.connectionStatusUpdate.first())
        // Setting a disconnected Wi-Fi NetworkInfo as the active network is expected to turn both
        // the direct check and the flow's first value to false.
        shadowOf(cm).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED)
        )
        assertFalse(net.isConnected())
        assertFalse(net.connectionStatusUpdate.first())
    }

    @Test
    fun homeAsksForTheNotificationPermission() {
        // Robolectric records the permission request that Home made during login.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).lastRequestedPermission?.requestedPermissions?.single())
    }
}
