/*
 * Collects small helpers shared by the screens: JSON through the app's Gson instance, typed reads
 * of the preferences DataStore including the running time-sheet entry, Toast messages, Italian
 * number formatting, view shortcuts, a debounced text listener, a ticker flow and intent flags.
 * The helpers stand alone except readTimbraturaOut, which reads TIMBRATURA_OUT and parses it back
 * with the same Gson that toJson writes with.
 */
package it.calmerel.interventi.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.doAfterTextChanged
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.coroutineScope
import it.calmerel.interventi.data.TimeSheetItem
import it.calmerel.interventi.data.getDataStore
import it.calmerel.interventi.infrastructure.Serializer
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.time.Duration
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** The running time-sheet entry, kept as JSON until it is closed or deleted. */
val TIMBRATURA_OUT = stringPreferencesKey("timbratura_out")

fun Boolean?.orFalse(): Boolean = this ?: false

fun Int?.orDefault(): Int = this ?: 0

fun Any.toJson(): String = Serializer.gson.toJson(this)

/**
 * Emits again on every change to the store, with null while the key is absent.
 */
fun <T> DataStore<Preferences>.get(key: Preferences.Key<T>): Flow<T?> = data.map { it[key] }

/**
 * A missing key yields null rather than an exception.
 */
fun Context.readTimbraturaOut(): Flow<TimeSheetItem?> =
    getDataStore(this).get(TIMBRATURA_OUT).map { json ->
        json?.let { Serializer.gson.fromJson(it, TimeSheetItem::class.java) }
    }

/**
 * Shows a message to the technician; title and detail, when given, come first. An error, or a
 * message not marked short, stays longer on screen.
 */
fun Activity.messaggio(
    message: String,
    title: String? = null,
    detail: String? = null,
    error: Boolean = false,
    delay: Int = 0,
    shorttime: Boolean = false,
    isError: Boolean = false,
) {
    // A null title or detail leaves no blank line; e.g. message "A" with detail "B" gives two
    // lines, "A" then "B".
    val text = listOfNotNull(title, message, detail).joinToString("\n")
    // Short only when shorttime is set and neither error flag nor a delay is; delay only chooses
    // the length and never makes the call wait.
    val duration = if (shorttime && !error && !isError && delay == 0) Toast.LENGTH_SHORT else Toast.LENGTH_LONG
    // runOnUiThread lets callers on any thread show the message.
    runOnUiThread { Toast.makeText(this, text, duration).show() }
}

/**
 * A new formatter on every call, so no DecimalFormat instance is shared between threads;
 * Locale.ITALY gives the comma as decimal separator.
 */
private fun twoDecimals() = DecimalFormat("0.00", DecimalFormatSymbols(Locale.ITALY))

/** An amount as the labels show it, e.g. 1234.5 gives "1234,50 €". */
fun Double.formattedForLabel(): String = twoDecimals().format(this) + " €"

fun formattedForLabel(value: Double?): String = (value ?: 0.0).formattedForLabel()

/** An amount as the input fields take it, e.g. 12.5 gives "12,50". */
fun Double?.formattedForInputText(): String = twoDecimals().format(this ?: 0.0)

/** Reads "12,50" or "12.50" as 12.5; anything else counts as 0. */
fun String.toFormattedDouble(): Double = replace(",", ".").toDoubleOrNull() ?: 0.0

/** A quantity without useless decimals, e.g. 2.0 gives "2" and 1.5 gives "1,5". */
fun Double.toFormattedDoubleByProductConfig(): String =
    DecimalFormat("0.###", DecimalFormatSymbols(Locale.ITALY)).format(this)

/**
 * Returns the text without surrounding whitespace.
 */
fun TextView.trim(): String = text.toString().trim()

/**
 * Blank strings, spaces-only included, become null.
 */
fun String.emptyToNull(): String? = ifBlank { null }

fun EditText.onDone(action: () -> Unit) {
    setOnEditorActionListener { _, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            action()
            // Returning true consumes the Done key; other actions fall through to the default
            // handling.
            true
        } else false
    }
}

fun TextView.underline() {
    paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
}

/** Runs action once the text has stopped changing for the given milliseconds. */
fun EditText.debouncingTextListener(lifecycle: Lifecycle, ms: Long, action: (String) -> Unit) {
    // job is shared by every change to this field, so each change cancels the pending action and
    // starts a new wait; e.g. with ms 300, three letters typed 100 ms apart run action once, 300
    // ms after the last.
    var job: Job? = null
    doAfterTextChanged { text ->
        job?.cancel()
        // Launched in the lifecycle's scope, so a pending action is dropped when that lifecycle is
        // destroyed.
        job = lifecycle.coroutineScope.launch {
            delay(ms)
            action(text.toString())
        }
    }
}

fun tickerFlow(period: Duration): Flow<Unit> = flow {
    while (true) {
        // Emits at once, then waits one period after the collector has taken each value, so a slow
        // collector stretches the interval.
        emit(Unit)
        delay(period)
    }
}

/**
 * The JVM name keeps this extension from clashing with the top-level function of the same name and
 * parameter.
 */
@JvmName("tickerFlowOf")
fun Duration.tickerFlow(): Flow<Unit> = tickerFlow(this)

/**
 * Both return the same intent with the flag added, so they can be nested.
 */
fun clearTop(intent: Intent): Intent = intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

fun singleTop(intent: Intent): Intent = intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
