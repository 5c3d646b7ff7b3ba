/*
 * Shared helpers for the Robolectric UI tests: they start and configure the stub server, log in,
 * move between screens through the navigation host, and read or click what is on screen. Server
 * calls and Room run on background threads, while the main looper advances only when told to. So
 * waitFor and idle alternate idling the looper with short real sleeps, and most helpers end in one
 * of them so callers see settled UI. Screens are found as the NavHostFragment's primary navigation
 * fragment. Sheets and pickers are found as the last child fragment of the screen that opened
 * them.
 */
package it.calmerel.interventi

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.datastore.preferences.core.edit
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import it.calmerel.interventi.data.SERVER_URL
import it.calmerel.interventi.data.getDataStore
import it.calmerel.stub.StubServer
import it.calmerel.interventi.ui.activity.MainActivity
import it.calmerel.interventi.ui.activity.StartActivity
import it.calmerel.interventi.ui.fragment.HomeFragment
import java.nio.file.Paths
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Runs the main looper until cond holds: background calls (server, Room) finish meanwhile. */
fun waitFor(what: String = "condition", timeoutMs: Long = 15000, cond: () -> Boolean) {
    // cond is checked only after an idle, so even a condition that is already true costs one pass.
    // After timeoutMs (15 s by default) the test fails, naming what it waited for.
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}

/**
 * Unlike waitFor, this always runs the full time: 300 ms gives roughly 15 rounds of idle plus a 20
 * ms sleep.
 */
fun idle(ms: Long = 300) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/**
 * Each call starts a new server seeded from stubs/server/seed.json, resolved against the working
 * directory.
 */
fun startServer(): StubServer = StubServer.start(0, Paths.get("stubs/server/seed.json"))

/** The stub server's current data of the seed technician mario. */
fun StubServer.mario() = state().getAsJsonObject("utenti").getAsJsonObject("mario")

/** Points the app at the server through its own setting. */
fun configure(server: StubServer) = runBlocking {
    // Writes the server's address into the same DataStore setting the app reads its server from.
    getDataStore(App.instance).edit { it[SERVER_URL] = server.url() }
}

/**
 * Returns null when the host has no primary navigation fragment yet.
 */
fun AppCompatActivity.currentFragment(): Fragment? =
    (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).childFragmentManager.primaryNavigationFragment

fun AppCompatActivity.navController() =
    (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

/**
 * The !! turns a missing id into an immediate NullPointerException at the call site.
 */
fun <T : View> AppCompatActivity.view(id: Int): T = findViewById<T>(id)!!

fun AppCompatActivity.text(id: Int): String = view<TextView>(id).text.toString()

fun lastToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

/** Every text on screen, in order. */
fun View.texts(): List<String> = when {
    // A hidden view adds nothing, and neither does anything under it. A TextView adds its text, or
    // its hint when the text is blank, and nothing when both are absent.
    visibility != View.VISIBLE -> emptyList()
    this is TextView -> listOfNotNull(text?.toString()?.takeIf { it.isNotBlank() } ?: hint?.toString())
    this is android.view.ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

fun RecyclerView.rowTexts(): List<String> {
    // A RecyclerView that has had no layout pass may have no child views. Measuring 1080 px wide
    // and up to 20000 px tall creates views for the rows that fit, and each row's texts are joined
    // with " | ".
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
    layout(0, 0, 1080, measuredHeight)
    return (0 until childCount).map { getChildAt(it).texts().joinToString(" | ") }
}

/** Logs in through the login screen and answers the MainActivity that opens. */
fun login(user: String, password: String): MainActivity {
    val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
    start.view<TextView>(R.id.inputEmail).text = user
    start.view<TextView>(R.id.inputPassword).text = password
    start.view<View>(R.id.buttonNext).performClick()
    // Login is complete once the app holds a token. The MainActivity that StartActivity asked for
    // is then built from that intent by hand, and the helper waits until Home's database holds
    // calls, meaning the first sync has finished.
    waitFor("login") { App.instance.token.value != null }
    val intent = shadowOf(start).nextStartedActivity
    val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    waitFor("first sync") {
        (main.currentFragment() as? HomeFragment)?.let { home -> runBlocking { home.modelApp.rep.db.getChiamate() }.isNotEmpty() } == true
    }
    return main
}

/** Waits until the screen shown is an F with its view, and answers it. */
inline fun <reified F : Fragment> AppCompatActivity.await(): F {
    // F is reified, so both the type check and the wait message use the actual screen class.
    waitFor(F::class.java.simpleName) { (currentFragment() as? F)?.view != null }
    return currentFragment() as F
}

/** The rows of the list on the current screen. */
fun AppCompatActivity.rows(): List<String> = currentFragment()?.view?.findViewById<RecyclerView>(R.id.list)?.rowTexts().orEmpty()

/** Waits for the list to show these rows (each cut to what it starts with) and checks them. */
fun AppCompatActivity.assertRows(vararg expected: String, cut: (String) -> String = { it }) {
    // A timeout is swallowed so that the assertion below reports the expected and actual rows.
    runCatching { waitFor("rows", 5000) { rows().map(cut) == expected.toList() } }
    org.junit.Assert.assertEquals(expected.toList(), rows().map(cut))
}

/** Clicks the view id (or the whole row) in row i of the list on the current screen. */
fun AppCompatActivity.clickRow(i: Int, id: Int? = null) {
    // Index i counts the list's current child views, not adapter positions.
    val row = currentFragment()!!.requireView().findViewById<RecyclerView>(R.id.list).getChildAt(i)
    (if (id == null) row else row.findViewById<View>(id)).performClick()
}

/** The view showing exactly this text, searched from here down (menu items in the action bar too). */
fun View.withText(text: String): View? = when {
    this is TextView && this.text.toString() == text -> this
    // Searches depth-first and returns the first match in child order.
    this is android.view.ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
    else -> null
}

/** Logs in and opens the report of that item from the calls list. */
fun openReport(user: String, password: String, seriale: String): MainActivity = login(user, password).apply {
    view<View>(R.id.buttonChiamte).performClick()
    // The calls list must show at least one item before reopen navigates from it.
    waitFor("calls") { (view<RecyclerView>(R.id.list).adapter?.itemCount ?: 0) > 0 }
    reopen(seriale)
}

/** Back to the calls list, then the item's report (with goStampa its buono) as the list opens them. */
fun MainActivity.reopen(seriale: String, goStampa: Boolean = false) {
    val nav = androidx.navigation.fragment.NavHostFragment.findNavController(currentFragment()!!)
    // Pops back to listaFragment, keeping it, then navigates from there. This rebuilds the back
    // stack the list itself would create, wherever the test currently is.
    nav.popBackStack(R.id.listaFragment, false)
    nav.navigate(it.calmerel.interventi.ui.fragment.ListaFragmentDirections.actionListaToDet(seriale, goStampa))
    on(if (goStampa) "BuonoFragment" else "DetFragment")
}

fun AppCompatActivity.on(name: String) {
    // The current fragment must match by simple class name and have a visible view; the extra idle
    // lets its content settle.
    waitFor(name) { currentFragment()?.run { javaClass.simpleName == name && view?.visibility == View.VISIBLE } == true }
    idle()
}

/** The fragment's last sheet or dialog fragment. */
fun Fragment.sheet(): View = childFragmentManager.fragments.last().requireView()

/** Taps the row with that text in the open pick list, after typing search if given. */
fun Fragment.pick(text: String, search: String? = null) {
    idle()
    search?.let { sheet().findViewById<TextView>(R.id.searchInput).text = it }
    val list = sheet().findViewById<RecyclerView>(R.id.listActions)
    // Takes the first row containing text. When no row does, the index is -1, no child is found,
    // and the click fails the test.
    list.getChildAt(list.rowTexts().indexOfFirst { text in it }).performClick()
    idle()
}

/** Types the code into the open scanner sheet. */
fun Fragment.scan(code: String) {
    sheet().findViewById<TextView>(R.id.codeInput).text = code
    sheet().findViewById<View>(R.id.confirmButton).performClick()
    idle()
}

/** Sets a time through the picker that tapping that field opens. */
fun Fragment.time(field: Int, h: Int, m: Int) {
    requireView().findViewById<View>(field).performClick()
    idle()
    // The last child fragment is expected to be the picker the tap opened; setting hour and minute
    // and then pressing OK commits them as a user would.
    val p = childFragmentManager.fragments.last() as com.google.android.material.timepicker.MaterialTimePicker
    p.hour = h
    p.minute = m
    p.requireView().findViewById<View>(com.google.android.material.R.id.material_timepicker_ok_button).performClick()
    idle()
}

/** Confirms the app's open dialog. */
fun yes() {
    val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
    // Fails when the latest dialog is no longer showing, so a dialog that was already dismissed is
    // never clicked.
    if (!dialog.isShowing) fail("no dialog open")
    dialog.findViewById<View>(R.id.button1).performClick()
    idle()
}
