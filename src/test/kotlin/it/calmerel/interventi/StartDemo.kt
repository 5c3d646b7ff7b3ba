/*
 * Launches the app against a freshly started stub server and opens the configuration screen
 * through the logo dialog. It enters the server's address there and stops on the login form. It
 * then prints every visible text and writes a PNG of the window. When the demo properties are set,
 * it also logs in and captures Home the same way. Native graphics mode is needed so that drawing
 * the window into a Bitmap produces real pixels.
 */
package it.calmerel.interventi

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import it.calmerel.interventi.ui.activity.StartActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The start command (README): the stub server, then the launcher activity; the server address is
 * entered on the configuration screen (long press on the logo, password 0000). Prints the texts
 * of the screen and saves target/start.png. With -Ddemo.user and -Ddemo.password it also logs in
 * and shows Home (target/home.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartDemo {
    @Test
    fun start() {
        val server = startServer()
        println("Stub server: ${server.url()}")
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // A long press on the logo opens a dialog asking for a code, and button1 confirms it.
        start.view<View>(R.id.logo).performLongClick()
        idle()
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.dialogInput).setText("0000")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button1).performClick()
        // Each screen is recognised by a view only it has: inputServer for configuration,
        // inputEmail for login.
        waitFor("configuration screen") { start.currentFragment()?.view?.findViewById<View>(R.id.inputServer) != null }
        start.view<EditText>(R.id.inputServer).setText(server.url())
        start.view<View>(R.id.buttonSave).performClick()
        waitFor("login screen") { start.currentFragment()?.view?.findViewById<View>(R.id.inputEmail) != null }
        show(start, "start")
        val user = System.getProperty("demo.user")
        if (!user.isNullOrBlank()) {
            // A missing password property becomes an empty string, and the login is still
            // attempted.
            val main = login(user, System.getProperty("demo.password").orEmpty())
            // Home gets two seconds to load its data before the capture.
            idle(2000)
            show(main, "home")
        }
        server.stop()
    }

    private fun show(activity: AppCompatActivity, name: String) {
        val root = activity.window.decorView
        println("== ${activity.supportActionBar?.title}")
        root.texts().forEach { println(it) }
        // Bitmap.createBitmap rejects a zero width or height, so a window not yet laid out still
        // yields a 1×1 image.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // FileOutputStream does not create the target directory, so it must exist; PNG is
        // lossless, so the quality argument has no effect.
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/$name.png")
    }
}
