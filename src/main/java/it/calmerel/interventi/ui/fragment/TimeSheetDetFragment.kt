/*
 * Edits one time-sheet entry that arrives as a navigation argument. Every picker, text field and
 * watcher writes its change straight into `modelTx.edit.timbratura` and then calls `updateUi`,
 * which redraws the fields, the duration and whether save-and-close is enabled. While no end time
 * is set, a one-second ticker recomputes the duration live from the start time. Save and delete
 * requests run in coroutines, and the outcome arrives through `timbraturaResult`, which drives the
 * loading dialog. `setupUI` reads `modelTx.edit`, which `setupCreate` fills from `args`.
 */
package it.calmerel.interventi.ui.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import dagger.hilt.android.AndroidEntryPoint
import it.calmerel.interventi.R
import it.calmerel.interventi.data.Status
import it.calmerel.interventi.data.TimeSheetViewModel
import it.calmerel.interventi.databinding.TimeSheetBinding
import it.calmerel.interventi.util.tickerFlow
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.Temporal
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.launch

@AndroidEntryPoint(BaseFragment::class)
class TimeSheetDetFragment : Hilt_TimeSheetDetFragment() {
    /**
     * Fragment-scoped view model; its `edit` holds the entry being edited, and every handler below
     * mutates that object in place rather than keeping its own copy.
     */
    val modelTx by viewModels<TimeSheetViewModel>()

    val args by navArgs<TimeSheetDetFragmentArgs>()
    private var _binding: TimeSheetBinding? = null
    /**
     * Valid only between `onCreateView` and `onDestroyView`; any access outside that window fails
     * in `checkNotNull` with an `IllegalStateException`.
     */
    private val binding get() = checkNotNull(_binding)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = TimeSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun setupCreate(savedInstanceState: Bundle?) {
        // From here on every read and write of the entry goes through `modelTx.edit`, not through
        // `args`.
        modelTx.edit = args.item
        // While no end time is set, refresh the running duration every second
        lifecycleScope.launchWhenStarted {
            tickerFlow(1.seconds).collect {
                // Once an end time exists, each tick does nothing and the duration drawn by
                // `updateUi` stays fixed. Example: start 09:30, now 11:45:10, 0.5 travel hours
                // gives 2:15:10 plus 1800 s, shown as 2:45:10.
                val oraFin = modelTx.edit?.timbratura?.oraFin
                if (oraFin == null) {
                    val oraIni = modelTx.edit?.timbratura?.oraIni
                    val minIni = modelTx.edit?.timbratura?.minIni
                    if (oraIni != null && minIni != null) {
                        updateDuration(
                            Instant.now().atZone(ZoneId.systemDefault()).withHour(oraIni).withMinute(
                                minIni
                            ).withSecond(0)
                        )
                    }
                }
            }
        }
        modelTx.timbraturaResult.observe(this) {
            // Null results are ignored, so nothing happens until a save or delete posts a status.
            if (it == null) return@observe
            when (it.status) {
                Status.SUCCESS -> {
                    myActivity?.loading?.dismiss()
                    lifecycleScope.launch { onTimbraturaSaved(this@TimeSheetDetFragment) }
                }
                Status.ERROR -> {
                    // Makes the root view visible again before the error is reported and the
                    // loading dialog is closed.
                    binding.root.visibility = View.VISIBLE
                    myActivity?.loading?.dismiss()
                    myActivity?.catchApiException(it.error)
                }
                Status.LOADING -> {
                    myActivity?.loading?.show()
                }
            }
        }
    }

    // Shows the elapsed time plus the travel hours as h:mm:ss
    fun updateDuration(from: Temporal, to: Temporal = Instant.now().atZone(ZoneId.systemDefault())) {
        val dur = java.time.Duration.between(from, to)
        // Travel hours are converted to whole seconds and the fraction is truncated, so 1.25 h
        // adds 4500 s. A missing value adds nothing.
        val extra = ((modelTx.edit?.timbratura?.oreViaggio ?: 0.0)*60.0*60.0).toLong()
        val sec = dur.seconds + extra
        // A negative total occurs when `from` is after `to`, for example an end time earlier than
        // the start on the same day; it shows "Errore" instead of a time.
        if (sec >= 0) {
            val h = sec / 3600
            val m = sec % 3600 / 60
            val s = sec % 60
            binding.oreTot.text = String.format("%d:%02d:%02d", h, m, s)
        } else {
            binding.oreTot.text = "Errore"
        }
    }

    override fun setupUI(savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        binding.cndescan.text = (modelTx.edit?.commessa?.cndescan ?: "").trim()
        // Both texts are set before their watchers are attached below, so this initial fill does
        // not write back into the entry or call `updateUi`.
        binding.tvOreViaggio.setText(modelTx.edit?.timbratura?.oreViaggio?.toString())
        binding.tvNote.setText(modelTx.edit?.timbratura?.note)
        binding.tvNote.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Clearing the field stores an empty string, not null.
                modelTx.edit?.timbratura?.note = s?.toString()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        binding.tvOraInizio.setOnClickListener {
            val picker1 = MaterialTimePicker.Builder()
                .setTitleText("Ora Inizio")
                .setTimeFormat(TimeFormat.CLOCK_24H)
                .setHour(modelTx.edit?.timbratura?.oraIni ?: LocalTime.now().hour)
                .setMinute(modelTx.edit?.timbratura?.minIni ?: LocalTime.now().minute)
                .build()
            picker1.addOnPositiveButtonClickListener {
                // Hour and minute are written together only on confirm; cancelling the dialog
                // leaves the entry untouched.
                modelTx.edit?.timbratura?.oraIni = picker1.hour
                modelTx.edit?.timbratura?.minIni = picker1.minute
                updateUi()
            }
            picker1.show(childFragmentManager, "tagTime1")
        }
        binding.tvOraFine.setOnClickListener {
            val picker2 = MaterialTimePicker.Builder()
                .setTitleText("Ora Fine")
                .setTimeFormat(TimeFormat.CLOCK_24H)
                .setHour(modelTx.edit?.timbratura?.oraFin ?: LocalTime.now().hour)
                .setMinute(modelTx.edit?.timbratura?.minFin ?: LocalTime.now().minute)
                .build()
            picker2.addOnPositiveButtonClickListener {
                modelTx.edit?.timbratura?.oraFin = picker2.hour
                modelTx.edit?.timbratura?.minFin = picker2.minute
                updateUi()
            }
            picker2.show(childFragmentManager, "tagTime2")
        }
        binding.tvDataTimbratura.setOnClickListener {
            val datePicker =
                MaterialDatePicker.Builder.datePicker()
                    .setTitleText("Data timbratura")
                    .setSelection(
                        modelTx.edit?.timbratura?.dataTimbratura?.toInstant(ZoneOffset.UTC)
                            ?.toEpochMilli()
                            ?: MaterialDatePicker.todayInUtcMilliseconds()
                    )
                    .build()
            datePicker.addOnPositiveButtonClickListener { selection ->
                modelTx.edit?.timbratura?.dataTimbratura =
                    Instant.ofEpochMilli(selection).atZone(ZoneOffset.UTC).toLocalDateTime()
                updateUi()
            }
            datePicker.show(childFragmentManager, "tagDate1")
        }
        binding.buttonSave.setOnClickListener {
            // Runs in `lifecycleScope`, so the coroutine is cancelled if the fragment is destroyed
            // mid-save.
            lifecycleScope.launch { saveTimbratura(this@TimeSheetDetFragment) }
        }
        binding.buttonSaveClose.setOnClickListener {
            lifecycleScope.launch { saveTimbraturaAndClose(this@TimeSheetDetFragment) }
        }
        binding.tvOreViaggio.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Text that is blank or does not parse as a double (for example "1,5") stores
                // null, which makes the required-travel check in `updateUi` fail.
                val strViaggio = binding.tvOreViaggio.text.toString()
                modelTx.edit?.timbratura?.oreViaggio = if (strViaggio.isBlank()) null else strViaggio.toDoubleOrNull()
                updateUi()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        // The "(obbligatorio)" suffix appears only when the entry's `viaggio` flag is true; it
        // matches the `oreOK` rule in `updateUi`.
        binding.oreViaggioLayout.hint = "Ore viaggio " + if (modelTx.edit?.viaggio == true) "(obbligatorio)" else ""
        updateUi()
    }

    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_elimina, menu)
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The menu event is consumed only for the delete item, and deletion runs only when the
        // user confirms with the yes button of the dialog.
        return if (item.itemId == R.id.menu_id_del) {

            showMessage(getString(R.string.Conferma),
                "Sei sicuro?",
                getString(R.string.Si), {
                    lifecycleScope.launch {
                        deleteTimbratura(this@TimeSheetDetFragment)
                    }
                }, getString(R.string.No), null, null, null, true)
            true
        } else false
    }

    /**
     * Redraws the entry's fields from the model and recomputes whether save-and-close may be
     * pressed; it is called after every edit.
     */
    fun updateUi() {
        val hIni = modelTx.edit?.timbratura?.oraIni
        val mIni = modelTx.edit?.timbratura?.minIni
        if (hIni != null && mIni != null) {
            // Pads each part to two digits, so hour 7 and minute 5 show as "07:05".
            binding.tvOraInizio.setText("${hIni.toString().padStart(2, '0')}:${mIni.toString().padStart(2, '0')}")
        } else {
            binding.tvOraInizio.setText("")
        }
        val hFin = modelTx.edit?.timbratura?.oraFin
        val mFin = modelTx.edit?.timbratura?.minFin
        if (hFin != null && mFin != null) {
            binding.tvOraFine.setText("${hFin.toString().padStart(2, '0')}:${mFin.toString().padStart(2, '0')}")
        } else {
            binding.tvOraFine.setText("")
        }
        // Both times are placed on today's date, so a shift across midnight (22:00 to 02:00)
        // yields a negative duration and "Errore".
        if (hIni != null && mIni != null && hFin != null && mFin != null) {
            updateDuration(
                Instant.now().atZone(ZoneId.systemDefault()).withMinute(mIni)
                    .withHour(hIni).withSecond(0),
                Instant.now().atZone(ZoneId.systemDefault()).withMinute(mFin)
                    .withHour(hFin).withSecond(0)
            )
        }
        val dt = modelTx.edit?.timbratura?.dataTimbratura
        binding.tvDataTimbratura.setText(dt?.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")))
        // When there is no entry, the button keeps its previous state. Otherwise it is enabled
        // only with both times set, travel hours present if `viaggio` is true, and end not before
        // start: 08:30 to 08:15 gives 495 < 510 and stays disabled.
        if (modelTx.edit?.timbratura != null) {
            val oreOK = (modelTx.edit?.viaggio != true) || modelTx.edit?.timbratura?.oreViaggio != null
            val minutiFine = (hFin ?: 0)*60 + (mFin ?: 0)
            val minutiInizio = (hIni ?: 0)*60 + (mIni ?: 0)
            val orarioOK = minutiFine >= minutiInizio
            binding.buttonSaveClose.isEnabled = ((modelTx.edit?.timbratura?.oraIni != null)
                    && (modelTx.edit?.timbratura?.oraFin != null && oreOK && orarioOK))
        }
    }
}
