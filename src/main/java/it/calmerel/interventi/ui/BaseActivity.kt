/*
 * Provides helpers that the app's activities inherit: hiding the keyboard, navigating by class or
 * intent, opening URLs, showing a custom modal dialog, showing toasts and turning API error states
 * into short messages. Session state is read from and cleared in App.instance.token. An expired
 * 401/403 response and goLoginClean both clear the token and restart at StartActivity, while
 * goUserMainClean opens MainActivity only when a token is present. The "clean" helpers call
 * finishAffinity, so the activities below this one in the task are closed too.
 */
package it.calmerel.interventi.ui

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import dagger.hilt.android.AndroidEntryPoint
import it.calmerel.interventi.App
import it.calmerel.interventi.R
import it.calmerel.interventi.data.CheckStatus
import it.calmerel.interventi.data.ErrorState
import it.calmerel.interventi.data.InputData
import it.calmerel.interventi.ui.activity.MainActivity
import it.calmerel.interventi.ui.activity.StartActivity
import it.calmerel.interventi.ui.widget.CustomDialogBuilder
import it.calmerel.interventi.util.clearTop
import it.calmerel.interventi.util.messaggio
import it.calmerel.interventi.util.singleTop
import kotlin.reflect.KClass

@AndroidEntryPoint(AppCompatActivity::class)
open class BaseActivity : Hilt_BaseActivity() {

    // Shown once so the custom layout can be applied, then kept hidden until needed
    val loading: ProgressDialog by lazy {
        ProgressDialog(this).apply {
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setCancelable(false)
            show()
            setContentView(R.layout.custom_progressdialog)
            dismiss()
        }
    }

    /**
     * Asks the input method to hide the keyboard twice: first with the content root's token, then,
     * if a view has focus, with that view's token.
     */
    fun hideKeyboard() {
        val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val view = findViewById<View>(android.R.id.content)
        imm.hideSoftInputFromWindow(view?.windowToken, 0)

        if (currentFocus != null) {
            val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
    }

    /**
     * The intent carries no extras. When shouldFinish is true, this activity finishes after the
     * new one starts, so it leaves the back stack.
     */
    fun navigateToActivity(kClass: KClass<out Activity>, shouldFinish: Boolean = false) {
        val intent = Intent(this, kClass.java)
        startActivity(intent)

        if (shouldFinish)
            finish()
    }

    fun navigateToActivity(intent: Intent, shouldFinish: Boolean = false) {
        startActivity(intent)

        if (shouldFinish)
            finish()
    }

    /**
     * No activity is checked for beforehand, so if nothing handles ACTION_VIEW for this URI,
     * startActivity throws ActivityNotFoundException.
     */
    fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(url)
        }

        navigateToActivity(intent, false)
    }

    fun showMessage(
        title: String? = null,
        description: String? = null,
        titleButton1: CharSequence? = null,
        button1ClickListener: (() -> Unit)? = null,
        titleButton2: CharSequence? = null,
        data: InputData? = null,
        button2ClickListener: (() -> Unit)? = null,
        titleButton1bis: CharSequence? = null,
        button1bisClickListener: (() -> Unit)? = null,
        enableClose: Boolean = true,
        checkBox: CheckStatus? = null
    ) {
        // Posting to the UI thread lets callers on background threads request a dialog.
        runOnUiThread {
            // The var is declared before the builder so the click lambdas can capture it. They
            // only read it on a click, after it has been assigned.
            var dialog: AlertDialog? = null
            dialog = CustomDialogBuilder(this)
                    .title(title)
                    .enableInput(data, true)
                    .description(description)
                    .enableClose(enableClose) { dialog?.dismiss() }
                    .checkbox(checkBox)
                    .onActions(
                        titleButton1            = titleButton1,
                        titleButton2            = titleButton2,
                        button1ClickListener    = { dialog?.dismiss() ; button1ClickListener?.invoke() },
                        button2ClickListener    = { dialog?.dismiss() ; button2ClickListener?.invoke() },
                        titleButton1bis         = titleButton1bis,
                        button1bisClickListener = { dialog?.dismiss() ; button1bisClickListener?.invoke() }
                    )
                    .build().create()

            dialog.show()
        }
    }

    /**
     * The first matching branch wins, so defaultErrorMessage takes priority over the server's
     * message and errors. For example, a 401 when no token is stored skips the session branch and
     * shows defaultErrorMessage if one is given.
     */
    fun catchApiException(response: ErrorState?, defaultErrorMessage: String? = null) {
        when {
            response != null && response.connectionError -> messaggio(getString(R.string.no_internet_message), shorttime = true)
            // A null response yields a null status, which is not in the list, so this branch is
            // skipped.
            response?.status in listOf(401, 403) && App.instance.token.value != null -> {
                // A session is treated as expired only when a token exists. Clearing the token
                // before the restart means StartActivity sees no session.
                messaggio(getString(R.string.Sessione_scaduta), shorttime = true)
                App.instance.token.value = null
                finishAffinity()
                startActivity(Intent(this, StartActivity::class.java))
                overridePendingTransition(R.anim.push_up_in, R.anim.noanim)
            }
            defaultErrorMessage != null -> messaggio(defaultErrorMessage, shorttime = true)
            !response?.message.isNullOrEmpty() -> {
                // The server message "A,B" becomes "A\nB", and the text from newLineErrorDett() is
                // appended after it.
                val message = response?.message!!.split(",").joinToString("\n") + response.newLineErrorDett()
                messaggio(message, shorttime = true)
            }
            !response?.errors.isNullOrEmpty() -> {
                // Each map value is a collection of texts. Every text goes on its own line, and
                // the groups are joined by newlines as well.
                val message = response?.errors!!.values.joinToString("\n") { it.joinToString("\n") }
                messaggio(message, shorttime = true)
            }
            else -> messaggio(getString(R.string.generic_error_message), shorttime = true)
        }
    }

    /**
     * Without a token, this delegates to goLoginClean, so MainActivity is never opened without a
     * session.
     */
    fun goUserMainClean() {
        if (App.instance.token.value != null) {
            startActivity(clearTop(singleTop(Intent(this, MainActivity::class.java))))
            overridePendingTransition(0, R.anim.splashfadeout)
            finishAffinity()
        } else {
            goLoginClean()
        }
    }

    /**
     * finishAffinity runs first, and the token is cleared before StartActivity is launched.
     */
    fun goLoginClean() {
        finishAffinity()
        App.instance.token.value = null
        startActivity(clearTop(singleTop(Intent(this, StartActivity::class.java))))
        overridePendingTransition(0, R.anim.splashfadeout)
    }

    fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}
