/*
 * Robolectric tests of login, session expiry, the hidden configuration screen and the repository's
 * error mapping, each run against a freshly started and configured stub server. The UI tests drive
 * StartActivity and MainActivity and check App's token and config, the DataStore and the stub's
 * recorded state. The last test calls AppRepository directly and checks how it sorts server,
 * connection and configuration failures.
 */
package it.calmerel.interventi

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.datastore.preferences.core.edit
import it.calmerel.interventi.data.ErrorState
import it.calmerel.interventi.data.LOCAL_PATH
import it.calmerel.interventi.data.SERVER_URL
import it.calmerel.interventi.data.Status
import it.calmerel.interventi.data.getDataStore
import it.calmerel.interventi.models.LoginModel
import it.calmerel.interventi.service.AppRepository
import it.calmerel.interventi.ui.activity.MainActivity
import it.calmerel.interventi.ui.activity.StartActivity
import it.calmerel.interventi.ui.fragment.HomeFragment
import it.calmerel.stub.StubServer
import java.io.File
import java.nio.file.Paths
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * Not final, because `anExpiredSessionGoesBackToTheLogin` replaces the server while the test
     * is running.
     */
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = startServer()
        configure(server)
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun loginOpensHomeWithTheTechnicianAndRegistersThePushToken() {
        val main = login("mario", "mario2026")
        assertTrue(main.currentFragment() is HomeFragment)
        // The header joins the technician's name, the company and the app version.
        assertEquals("Utente: Mario Rossi Azienda: CALMEREL Ver.: 1.20 (20)", main.text(R.id.username))
        assertTrue(App.instance.appConfig.timeSheet == true)
        // After login the app registers a push token, which the server stores on mario's record.
        waitFor("push token") { server.mario().has("pushToken") }
        // The company logo is downloaded into local files once login has succeeded.
        waitFor("logo") { File(App.instance.filesDir, "$LOCAL_PATH/logo_CAL.jpg").length() > 0 }
    }

    @Test
    fun wrongPasswordShowsTheLoginErrorAndKeepsNoToken() {
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        start.view<TextView>(R.id.inputEmail).text = "mario"
        start.view<TextView>(R.id.inputPassword).text = "sbagliata"
        start.view<View>(R.id.buttonNext).performClick()
        waitFor("error") { lastToast() == start.getString(R.string.login_error_message) }
        // A refused login leaves App with no token and starts no other activity.
        assertNull(App.instance.token.value)
        assertNull(shadowOf(start).nextStartedActivity)
    }

    @Test
    fun configurationScreenOpensOnlyWithItsPasswordAndSavesTheServer() {
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // A long press on the logo asks for the configuration password, which is then typed and
        // confirmed.
        fun askConfig(password: String) {
            start.view<View>(R.id.logo).performLongClick()
            idle()
            ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.dialogInput).setText(password)
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.button1).performClick()
            idle()
        }
        // A wrong password keeps the start screen. Only "0000" opens the configuration.
        askConfig("1234")
        assertEquals(R.id.startFragment, start.navController().currentDestination?.id)
        askConfig("0000")
        assertEquals(R.id.configFragment, start.navController().currentDestination?.id)
        // The server field starts from the stored server URL.
        assertEquals(server.url(), start.text(R.id.inputServer))
        start.view<EditText>(R.id.inputServer).setText("http://127.0.0.1:1/")
        start.view<View>(R.id.buttonSave).performClick()
        waitFor("saved") { start.navController().currentDestination?.id == R.id.startFragment }
        // Saving writes the new URL to the DataStore and returns to the start screen.
        assertEquals("http://127.0.0.1:1/", runBlocking { getDataStore(App.instance).data.first()[SERVER_URL] })
    }

    @Test
    fun anExpiredSessionGoesBackToTheLogin() {
        val main = login("mario", "mario2026")
        val port = server.port()
        server.stop()
        // A new server is started on the same port from the seed file, so the session created at
        // login is no longer recognised.
        server = StubServer.start(port, Paths.get("stubs/server/seed.json"))
        main.view<View>(R.id.buttonTimeSheet).performClick()
        // The next request fails. The token is cleared, StartActivity is started and the expiry
        // toast is shown.
        waitFor("back to login") { App.instance.token.value == null }
        assertEquals(StartActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertEquals(main.getString(R.string.Sessione_scaduta), lastToast())
    }

    @Test
    fun repositoryTurnsEachFailureIntoItsErrorState() = runBlocking {
        val rep = AppRepository(App.instance)
        // A server refusal becomes an ERROR with status 401 and the server's message, and it is
        // not marked as a connection error.
        val refused = rep.call { login(LoginModel("mario", "x")) }
        assertEquals(Status.ERROR, refused.status)
        assertEquals(401, refused.error?.status)
        assertEquals("Credenziali non valide", refused.error?.message)
        assertFalse(refused.error!!.connectionError)
        server.stop()
        // With the server stopped, the same call is reported as a connection error.
        val offline = rep.call { login(LoginModel("mario", "mario2026")) }
        assertTrue(offline.error!!.connectionError)
        // With no server URL stored at all, the failure is also reported as a connection error.
        getDataStore(App.instance).edit { it.remove(SERVER_URL) }
        assertTrue(rep.call { login(LoginModel("mario", "mario2026")) }.error!!.connectionError)
        // newLineErrorDett returns only the detail, with a leading newline.
        assertEquals("\ndettaglio", ErrorState(message = "a", detail = "dettaglio").newLineErrorDett())
    }
}
