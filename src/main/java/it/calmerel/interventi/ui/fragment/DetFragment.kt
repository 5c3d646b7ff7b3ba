/*
 * Loads one call, identified by the seriale argument, into a report form, lets the user edit it
 * and then opens the buono screen. The flow is: initModel starts the load in modelData, the
 * initModelResult observer shows or hides the loading dialog, and on success setupUi binds the
 * views to modelData.edit.data (the details shown) and modelData.edit.input (the values being
 * edited). Every picker, selector, text watcher and closure-code sheet writes into edit.input and
 * then calls updateUi or updateTotale to redraw the derived text, so edit.input is the one state
 * that all handlers share. Which sections show, and how the times behave, depends on flags in
 * App.getInstance().appConfig, each read through orFalse. When oraInizioFineAutomatica is set, a
 * ticker flow is collected while the fragment is started, and saving stamps the current time as
 * the end.
 */
package it.calmerel.interventi.ui.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.hilt.navigation.fragment.hiltNavGraphViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.navOptions
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.DateValidatorPointBackward
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import dagger.hilt.android.AndroidEntryPoint
import it.calmerel.interventi.App
import it.calmerel.interventi.R
import it.calmerel.interventi.data.BottomSheetSelectItem
import it.calmerel.interventi.data.ChiamateDataViewModel
import it.calmerel.interventi.data.ChiamateViewModel
import it.calmerel.interventi.data.DataType
import it.calmerel.interventi.data.Status
import it.calmerel.interventi.data.almenoUnPagamento
import it.calmerel.interventi.data.calcolaPrezzoArticoliInseriti
import it.calmerel.interventi.data.chiusure
import it.calmerel.interventi.data.chiusureReplace
import it.calmerel.interventi.databinding.DetBinding
import it.calmerel.interventi.ui.adapter.ChiusureAdapter
import it.calmerel.interventi.util.formattedForInputText
import it.calmerel.interventi.util.messaggio
import it.calmerel.interventi.util.orFalse
import it.calmerel.interventi.util.tickerFlow
import it.calmerel.interventi.util.toFormattedDouble
import it.calmerel.interventi.util.toFormattedDoubleByProductConfig
import it.calmerel.interventi.util.trim
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.Temporal
import kotlin.time.Duration.Companion.seconds

/**
 * The annotation argument names the class that the generated Hilt_DetFragment extends, and
 * setupCreate and setupUI override members from that chain.
 */
@AndroidEntryPoint(BaseFragment::class)
class DetFragment : Hilt_DetFragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView, so the fragment keeps no reference to a
     * view tree that has been destroyed.
     */
    private var _binding: DetBinding? = null

    // This property is only valid between onCreateView and onDestroyView.
    private val binding get() = _binding!!

    val model: ChiamateViewModel by viewModels()
    /**
     * Scoped to the det_nav navigation graph, so every destination in that graph gets this same
     * instance, and edit.input lasts as long as the graph is on the back stack.
     */
    val modelData: ChiamateDataViewModel by hiltNavGraphViewModels(R.id.det_nav)
    /**
     * seriale is the call to load and is passed on to the buono screen. goStampa makes setupUI
     * skip the form.
     */
    val args: DetFragmentArgs by navArgs()

    /**
     * Lazy, so one adapter exists per fragment instance even when setupUi runs again. Its
     * ChiusuraEditClick is given this fragment.
     */
    val adapter: ChiusureAdapter by lazy {
        ChiusureAdapter(ChiusuraEditClick(this))
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = DetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun setupCreate(savedInstanceState: Bundle?) {
        // Handles each state of the load started by initModel. Null emissions are ignored. LOADING
        // shows the activity's loading dialog. ERROR and SUCCESS both dismiss it, and only SUCCESS
        // builds the form.
        modelData.initModelResult.observe(this) {
            it ?: return@observe
            when (it.status) {
                // setupUI hid the root while loading, so both end states make it visible again.
                Status.ERROR -> {
                    binding.root.visibility = View.VISIBLE
                    myActivity?.loading?.dismiss()
                    myActivity?.catchApiException(it.error)
                }
                Status.LOADING -> {
                    myActivity?.loading?.show()
                }
                Status.SUCCESS -> {
                    binding.root.visibility = View.VISIBLE
                    myActivity?.loading?.dismiss()
                    // This runs on every SUCCESS emission, and each run attaches the listeners and
                    // text watchers again and reloads field text from edit.input.
                    setupUi()
                }
            }
        }

        // launchWhenStarted pauses the collection while the fragment is below STARTED. Each item
        // of the ticker built from 1.seconds goes to a SetupCreateCollector that holds this
        // fragment.
        if (App.getInstance().appConfig.oraInizioFineAutomatica.orFalse()) lifecycleScope.launchWhenStarted {
            1.seconds.tickerFlow().collect(SetupCreateCollector(this@DetFragment))
        }
    }


    override fun setupUI(savedInstanceState: Bundle?) {
        // With goStampa the fragment goes straight to the buono screen without loading data or
        // building the form, and leaves the back stack so that back returns to the list.
        if (args.goStampa) {
            // seriale is passed on unchanged, so the buono screen works on the same call.
            findNavController().navigate(DetFragmentDirections.actionDetToBuono(args.seriale), navOptions { popUpTo(R.id.detFragment) { inclusive = true } })
        } else {
            // Kept hidden until initModelResult reports SUCCESS or ERROR, so a half-filled form
            // never shows.
            binding.root.visibility = View.GONE

            // The result arrives through the initModelResult observer registered in setupCreate.
            modelData.initModel(args.seriale)
        }
    }

    /**
     * Builds the whole form from edit.data and edit.input, then calls updateUi to fill the derived
     * text. On the first run, field values are set before this method adds its text watchers, so
     * loading them does not run updateTotale.
     */
    fun setupUi() {
        with(binding) {
            header.apply {
                tipo.text = modelData.edit.data.tipologia()
                indirizzo.text = modelData.edit.data.indirizzo()
                note.text = modelData.edit.data.note()
                impianto.text = App.getInstance().getString(R.string.Impianto) +
                        ": ${modelData.edit.data.codiceImpianto()}"
            }

            // The four selectors (statoImpianto, esitoIntervento, pagamento, causale) share one
            // pattern: map a chiave/valore list from modelData into sheet items keyed by chiave,
            // store the chosen id in edit.input, and call updateUi, which finds the label again by
            // trimmed key.
            statoImpianto.setOnClickListener {
                bottomSelectShow(
                    title = getString(R.string.stato_impianto),
                    closeOnSelect = true,
                    list = modelData.lista_statoimpianto.map {
                        BottomSheetSelectItem(
                            id = it.chiave,
                            title = it.valore
                        )
                    },
                    selected = { _, item ->
                        modelData.edit.input.statoFinale = item.id
                        updateUi()
                    }
                )
            }
            // Leaves this form on the back stack. Nothing in edit.input is saved before
            // navigating.
            buttonArticoli.setOnClickListener {
                findNavController().navigate(
                    DetFragmentDirections.goArticoli()
                )
            }
            esitoIntervento.setOnClickListener {
                bottomSelectShow(
                    title = getString(R.string.Esito),
                    closeOnSelect = true,
                    list = modelData.lista_esito.map {
                        BottomSheetSelectItem(
                            id = it.chiave,
                            title = it.valore
                        )
                    },
                    selected = { _, item ->
                        modelData.edit.input.esitoIntervento = item.id
                        updateUi()
                    }
                )
            }
            pagamento.setOnClickListener {
                bottomSelectShow(
                    title = "Pagamento",
                    closeOnSelect = true,
                    list = modelData.lista_cau_pag.map {
                        BottomSheetSelectItem(
                            id = it.chiave,
                            title = it.valore
                        )
                    },
                    selected = { _, item ->
                        modelData.edit.input.pagamento = item.id
                        updateUi()
                    }
                )
            }
            causale.setOnClickListener {
                bottomSelectShow(
                    title = "Causale",
                    closeOnSelect = true,
                    list = modelData.lista_cau_rapp.map {
                        BottomSheetSelectItem(
                            id = it.chiave,
                            title = it.valore
                        )
                    },
                    selected = { _, item ->
                        modelData.edit.input.causale = item.id
                        updateUi()
                    }
                )
            }

            // Only with abilitaDataRappEdit does the date field get a picker. Its row is further
            // limited to DataType.CHIAMATE further down.
            if (App.getInstance().appConfig.abilitaDataRappEdit.orFalse()) {
                dataRapportino.setOnClickListener {
                    val dateValidator: CalendarConstraints.DateValidator =
                        DateValidatorPointBackward.now() //oggi o meno
                    val constraintsBuilderRange = CalendarConstraints.Builder()
                        .setValidator(dateValidator)

                    // The picker works in UTC milliseconds. The stored LocalDateTime is read as
                    // UTC, and with no stored date the picker opens on today.
                    val datePicker =
                        MaterialDatePicker.Builder.datePicker()
                            .setTitleText("Data")
                            .setCalendarConstraints(constraintsBuilderRange.build())
                            .setSelection(
                                modelData.edit.input.dataRapportino?.toInstant(ZoneOffset.UTC)
                                    ?.toEpochMilli()
                                    ?: MaterialDatePicker.todayInUtcMilliseconds()
                            )
                            .build()
                    // The selection is converted back with the same UTC offset, so a picked day is
                    // stored as that day at 00:00 in dataRapportino.
                    datePicker.addOnPositiveButtonClickListener { selection ->
                        modelData.edit.input.dataRapportino =
                            LocalDateTime.ofInstant(Instant.ofEpochMilli(selection), ZoneOffset.UTC)
                        updateUi()
                    }
                    datePicker.show(childFragmentManager, "tagDate1")
                }
            }

            // In automatic mode the time fields lose their drawables and get no click listener,
            // and manodopera cannot take focus. The end time and the labour cost are written by
            // code instead.
            if (App.getInstance().appConfig.oraInizioFineAutomatica.orFalse()) {
                oraInizio.setCompoundDrawables(
                    null, null, null, null
                )
                oraFine.setCompoundDrawables(
                    null, null, null, null
                )
                manodopera.isCursorVisible = false
                manodopera.isFocusable = false
            } else {
                oraInizio.setOnClickListener {
                    // Opens on the stored start, or on 08:00 when none is stored. Hour and minute
                    // are stored as unpadded strings such as "8" and "5", which updateUi shows as
                    // 08:05.
                    val picker: MaterialTimePicker =
                        MaterialTimePicker.Builder()
                            .setTitleText("Ora Inizio")
                            .setTimeFormat(TimeFormat.CLOCK_24H)
                            .setHour(modelData.edit.input.oraIniRapportino?.toInt() ?: 8)
                            .setMinute(modelData.edit.input.minIniRapportino?.toInt() ?: 0)
                            .build()
                    picker.apply {
                        addOnPositiveButtonClickListener {
                            modelData.edit.input.apply {
                                oraIniRapportino = picker.hour.toString()
                                minIniRapportino = picker.minute.toString()
                            }
                            updateUi()
                            // updateUi redraws the times first. calcolaManodopera then sets the
                            // manodopera text, and that field's watcher carries the new value into
                            // the total.
                            calcolaManodopera()
                        }
                    }
                    picker.show(childFragmentManager, "tagTime1")
                }
                oraFine.setOnClickListener {
                    // Works like the start picker but defaults to 12:00. Nothing here checks that
                    // the end follows the start: save rejects an earlier end, and
                    // calcolaManodopera ignores an end that is not later.
                    val picker: MaterialTimePicker =
                        MaterialTimePicker.Builder()
                            .setTitleText("Ora Fine")
                            .setTimeFormat(TimeFormat.CLOCK_24H)
                            .setHour(modelData.edit.input.oraFinRapportino?.toInt() ?: 12)
                            .setMinute(modelData.edit.input.minFinRapportino?.toInt() ?: 0)
                            .build()
                    picker.apply {
                        addOnPositiveButtonClickListener {
                            modelData.edit.input.apply {
                                oraFinRapportino = picker.hour.toString()
                                minFinRapportino = picker.minute.toString()
                            }
                            updateUi()
                            calcolaManodopera()
                        }
                    }
                    picker.show(childFragmentManager, "tagTime2")
                }
            }

            // With no position, editChiusura adds a new closure code.
            buttonAddChiusura.setOnClickListener {
                editChiusura()
            }

            // Save runs its checks in order and stops at the first failure with an error message.
            // First it needs at least one closure code. Then, only when oraInizioFine is on, it
            // either stamps the end time (automatic mode) or needs both times with the end not
            // before the start. Only after every check passes are the edits saved and the buono
            // screen opened.
            buttonSave.setOnClickListener {
                val err = chiusure(modelData.edit.input, modelData.codiciChiusure).isEmpty()
                if (err) {
                    myActivity?.messaggio(
                        message = getString(R.string.msg_inserire_almeno_un_cod_chius),
                        error = true,
                    )
                    return@setOnClickListener
                }
                // err1 is true when oraInizioFine is off, so err1.not() means the time section is
                // on, and only then are the times handled.
                val err1 = !App.getInstance().appConfig.oraInizioFine.orFalse()
                if (err1.not()) {
                    if (App.getInstance().appConfig.oraInizioFineAutomatica.orFalse()) {
                        // Automatic mode uses the current clock as dataEffettiva and as the end
                        // time. The labour text set by calcolaManodopera passes through the
                        // manodopera watcher into edit.input.manodopera and totale before
                        // saveChiamataEdit runs.
                        val time = LocalDateTime.now()
                        modelData.edit.input.apply {
                            dataEffettiva = time
                            oraFinRapportino = time.hour.toString()
                            minFinRapportino = time.minute.toString()
                        }
                        calcolaManodopera()
                    } else {
                        val err2 = modelData.edit.input.oraIniRapportino.isNullOrBlank() ||
                                modelData.edit.input.minIniRapportino.isNullOrBlank() ||
                                modelData.edit.input.oraFinRapportino.isNullOrBlank() ||
                                modelData.edit.input.minFinRapportino.isNullOrBlank()
                        if (err2) {
                            myActivity?.messaggio(
                                message = "Inserire ora inizio e fine",
                                error = true,
                            )
                            return@setOnClickListener
                        }
                        // Both times are compared as minutes since midnight: 8:30 is 510 and 12:15
                        // is 735. Equal times pass; only an end before the start is rejected, so a
                        // span across midnight cannot be saved.
                        val ini = (modelData.edit.input.oraIniRapportino?.toInt() ?: 0) * 60 +
                                (modelData.edit.input.minIniRapportino?.toInt() ?: 0)
                        val fine = (modelData.edit.input.oraFinRapportino?.toInt() ?: 0) * 60 +
                                (modelData.edit.input.minFinRapportino?.toInt() ?: 0)
                        if (fine < ini) {
                            myActivity?.messaggio(
                                message = "Orario non congruo",
                                error = true,
                            )
                            return@setOnClickListener
                        }

                    }
                }

                modelData.saveChiamataEdit()

                // Unlike the goStampa path, this navigation keeps the form on the back stack, so
                // back returns to it.
                findNavController().navigate(DetFragmentDirections.actionDetToBuono(args.seriale))
            }

            // setHasFixedSize(false) because the number of rows changes as closure codes are added
            // and removed.
            list.adapter = adapter
            list.setHasFixedSize(false)
            list.isNestedScrollingEnabled = false
            // disable change animations
            list.itemAnimator = null

            // Each optional field is filled only when its flag is on. Amounts go through
            // formattedForInputText, and text fields show an empty string for null.
            if (App.getInstance().appConfig.noteIntervento.orFalse())
                noteIntervento.setText(modelData.edit.input.noteIntervento ?: "")
            if (App.getInstance().appConfig.descrizioneIntervento.orFalse())
                descrizioneIntervento.setText(modelData.edit.input.descrizioneIntervento ?: "")
            if (App.getInstance().appConfig.esitoIntervento.orFalse())
                noteEsito.setText(modelData.edit.input.noteEsito ?: "")
            if (App.getInstance().appConfig.materiali.orFalse())
                materiale.setText(
                    modelData.edit.input.materiale.formattedForInputText()
                )
            if (App.getInstance().appConfig.dirittoChiamata.orFalse())
                dirittoChiamata.setText(
                    modelData.edit.input.dirittoChiamata.formattedForInputText()
                )
            if (App.getInstance().appConfig.manodopera.orFalse())
                manodopera.setText(
                    modelData.edit.input.manodopera.formattedForInputText()
                )
            if (App.getInstance().appConfig.speseViaggio.orFalse())
                speseViaggio.setText(
                    modelData.edit.input.speseViaggio.formattedForInputText()
                )
            if (App.getInstance().appConfig.notePagamento.orFalse())
                notePagamento.setText(modelData.edit.input.notePagamento ?: "")

            // The four amount watchers run updateTotale on every change. updateTotale also parses
            // each amount and writes it back into edit.input, so these watchers are what keep the
            // amounts in edit.input up to date.
            materiale.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    updateTotale()
                }

                override fun afterTextChanged(s: Editable?) {}
            })
            dirittoChiamata.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    updateTotale()
                }

                override fun afterTextChanged(s: Editable?) {}
            })
            manodopera.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    updateTotale()
                }

                override fun afterTextChanged(s: Editable?) {}
            })
            speseViaggio.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    updateTotale()
                }

                override fun afterTextChanged(s: Editable?) {}
            })
            // The text fields copy their content straight into edit.input on every change, so save
            // has nothing left to collect. A cleared field stores an empty string, not null.
            descrizioneIntervento.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    modelData.edit.input.descrizioneIntervento = s?.toString()
                }

                override fun afterTextChanged(s: Editable?) {}
            })
            noteIntervento.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    modelData.edit.input.noteIntervento = s?.toString()
                }

                override fun afterTextChanged(s: Editable?) {}
            })
            noteEsito.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    modelData.edit.input.noteEsito = s?.toString()
                }

                override fun afterTextChanged(s: Editable?) {}
            })
            notePagamento.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    modelData.edit.input.notePagamento = s?.toString()
                }

                override fun afterTextChanged(s: Editable?) {}
            })

            // Each reload button replaces a field with a computed or default value. setText fires
            // that field's watcher, so the total and edit.input follow.
            reloadMaterial.setOnClickListener {
                materiale.setText(
                    calcolaPrezzoArticoliInseriti(modelData.edit.input).formattedForInputText()
                )
            }
            reloadDirittoChiamata.setOnClickListener {
                dirittoChiamata.setText(
                    modelData.edit.data.chiamata().formattedForInputText()
                )
            }
            reloadSpeseViaggio.setOnClickListener {
                speseViaggio.setText(
                    modelData.edit.data.speViaggio().formattedForInputText()
                )
            }
            // Recomputes labour from the times. The field stays as it is when the times are
            // incomplete or the end is not after the start.
            reloadManodopera.setOnClickListener {
                calcolaManodopera()
            }

            // Each section follows its own flag. esitoIntervento controls both
            // esitoInterventoLayout and noteEsitoLayout, and pagamentoTitolo and totaleLayout
            // follow almenoUnPagamento().
            statoImpiantoLayout.isVisible = App.getInstance().appConfig.statoFinale.orFalse()
            descrizioneInterventoLayout.isVisible =
                App.getInstance().appConfig.descrizioneIntervento.orFalse()
            noteInterventoLayout.isVisible =
                App.getInstance().appConfig.noteIntervento.orFalse()
            esitoInterventoLayout.isVisible =
                App.getInstance().appConfig.esitoIntervento.orFalse()
            noteEsitoLayout.isVisible =
                App.getInstance().appConfig.esitoIntervento.orFalse()
            oraInizioFineLayout.isVisible = App.getInstance().appConfig.oraInizioFine.orFalse()
            materialeLayout.isVisible = App.getInstance().appConfig.materiali.orFalse()
            dirittoChiamataLayout.isVisible = App.getInstance().appConfig.dirittoChiamata.orFalse()
            manodoperaLayout.isVisible = App.getInstance().appConfig.manodopera.orFalse()
            speseViaggioLayout.isVisible = App.getInstance().appConfig.speseViaggio.orFalse()
            notePagamentoLayout.isVisible = App.getInstance().appConfig.notePagamento.orFalse()
            causaleLayout.isVisible = App.getInstance().appConfig.causale.orFalse()
            pagamentoLayout.isVisible = App.getInstance().appConfig.tipoPagamento.orFalse()
            pagamentoTitolo.isVisible = almenoUnPagamento()
            totaleLayout.isVisible = almenoUnPagamento()

            buttonArticoli.isVisible = App.getInstance().appConfig.composizioneImpianto.orFalse()
            // Needs both the flag and a CHIAMATE model, the same test updateUi uses before filling
            // a missing date.
            dataRapportinoLayout.isVisible =
                App.getInstance().appConfig.abilitaDataRappEdit.orFalse() && modelData.edit.data.modelType == DataType.CHIAMATE

            // Shows the closure codes derived from edit.input and codiciChiusure. Later,
            // editChiusura submits its edited copy directly.
            adapter.submitList(chiusure(modelData.edit.input, modelData.codiciChiusure))
        }

        // Runs after the fields are filled, so labels, times and the total match edit.input.
        updateUi()
        // Only the clock moves the end time; in manual mode the pickers recompute labour, and a
        // typed labour cost stays when the form is built again.
        if (App.getInstance().appConfig.oraInizioFineAutomatica.orFalse()) calcolaManodopera()
    }

    /**
     * Sets manodopera to costoOrario multiplied by the hours worked. This needs oraInizioFine on,
     * a start time, and either an end time or automatic mode. When the inputs are incomplete, or
     * the end is not after the start, the field keeps its current text.
     */
    fun calcolaManodopera() {
        with(binding) {
            if (App.getInstance().appConfig.oraInizioFine.orFalse() && modelData.edit.input.oraIniRapportino.isNullOrBlank().not() &&
                        modelData.edit.input.minIniRapportino.isNullOrBlank().not() &&
                        ((modelData.edit.input.oraFinRapportino.isNullOrBlank().not() &&
                                modelData.edit.input.minFinRapportino.isNullOrBlank().not()) ||
                        App.getInstance().appConfig.oraInizioFineAutomatica.orFalse())
            ) {
                // Times become minutes since midnight. For example, 8:00 to 10:30 is 480 to 630,
                // and with costoOrario 20.0 the cost is 20.0 * (150 / 60.0) = 50.0.
                val ini = (modelData.edit.input.oraIniRapportino?.toLong() ?: 0) * 60 +
                        (modelData.edit.input.minIniRapportino?.toLong() ?: 0)
                var fine = (modelData.edit.input.oraFinRapportino?.toLong() ?: 0) * 60 +
                        (modelData.edit.input.minFinRapportino?.toLong() ?: 0)

                // Automatic mode ignores any stored end and uses the current clock. If the start
                // is later than now, for instance after midnight has passed, nothing is written.
                if (App.getInstance().appConfig.oraInizioFineAutomatica.orFalse()) {
                    val time = LocalDateTime.now()
                    fine = (time.hour.toLong() * 60 + time.minute.toLong())
                }

                // A null costoOrario makes the cost 0.0. The new text reaches edit.input only
                // through the manodopera watcher and updateTotale.
                if (fine > ini) {
                    manodopera.setText(
                        ((App.getInstance().appConfig.costoOrario ?: 0.0) * ((fine - ini) / 60.0))
                            .formattedForInputText()
                    )
                }
            }
        }
    }

    /**
     * Redraws the derived views from edit.input and does not change any choice, except that a
     * missing dataRapportino is set to now. Selected keys are shown through their list labels, and
     * the total is recomputed last.
     */
    fun updateUi() {
        with(binding) {
            if (App.getInstance().appConfig.statoFinale.orFalse()) {
                // Both keys are trimmed before they are compared, so padded codes still match. A
                // null or unknown key shows an empty field.
                statoImpianto.setText(
                    modelData.lista_statoimpianto
                        .firstOrNull { it.chiave.trim() == modelData.edit.input.statoFinale?.trim() }?.valore
                        ?: ""
                )
            }

            if (App.getInstance().appConfig.esitoIntervento.orFalse()) {
                esitoIntervento.setText(
                    (modelData.lista_esito
                        .firstOrNull { it.chiave.trim() == modelData.edit.input.esitoIntervento?.trim() }?.valore)
                        ?: ""
                )
            }

            if (App.getInstance().appConfig.causale.orFalse()) {
                causale.setText(
                    (modelData.lista_cau_rapp
                        .firstOrNull { it.chiave.trim() == modelData.edit.input.causale?.trim() }?.valore)
                        ?: ""
                )
            }

            if (App.getInstance().appConfig.tipoPagamento.orFalse()) {
                pagamento.setText(
                    (modelData.lista_cau_pag
                        .firstOrNull { it.chiave.trim() == modelData.edit.input.pagamento?.trim() }?.valore)
                        ?: ""
                )
            }


            // The add button hides once ten closure codes are present, which caps the list at ten.
            buttonAddChiusura.isVisible = chiusure(
                modelData.edit.input,
                modelData.codiciChiusure
            ).size < 10

            if (App.getInstance().appConfig.abilitaDataRappEdit.orFalse() && modelData.edit.data.modelType == DataType.CHIAMATE) {
                // A missing date is set to the current time here, so the date shows today and
                // stays in edit.input even if the picker is never opened.
                if (modelData.edit.input.dataRapportino == null) {
                    modelData.edit.input.dataRapportino = LocalDateTime.now()
                }
                dataRapportino.setText(
                    modelData.edit.input.dataRapportino?.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
                        ?: ""
                )
            }

            if (App.getInstance().appConfig.oraInizioFine.orFalse()) { // ora inizio
                if (modelData.edit.input.oraIniRapportino.isNullOrBlank().not() &&
                    modelData.edit.input.minIniRapportino.isNullOrBlank().not()
                ) {
                    // Each stored part is padded to two digits, so "9" and "5" show as 09:05.
                    oraInizio.setText(
                        "${
                            modelData.edit.input.oraIniRapportino?.padStart(
                                2,
                                '0'
                            )
                        }:${modelData.edit.input.minIniRapportino?.padStart(2, '0')}"
                    )
                } else {
                    oraInizio.setText("")
                }
                //ora fine
                if (modelData.edit.input.oraFinRapportino.isNullOrBlank().not() &&
                    modelData.edit.input.minFinRapportino.isNullOrBlank().not()
                ) {
                    oraFine.setText(
                        "${
                            modelData.edit.input.oraFinRapportino?.padStart(
                                2,
                                '0'
                            )
                        }:${modelData.edit.input.minFinRapportino?.padStart(2, '0')}"
                    )
                } else {
                    oraFine.setText("")
                }
                // Start and end become today's date in the device zone, with the stored hour and
                // minute and zero seconds. Either is null when one of its parts is missing.
                val ini = modelData.edit.input.run {
                    oraIniRapportino?.toInt() ?: return@run null
                    minIniRapportino?.toInt() ?: return@run null
                    (
                            Instant.now().atZone(ZoneId.systemDefault())
                                .withMinute(minIniRapportino!!.toInt())
                                .withHour(oraIniRapportino!!.toInt())
                                .withSecond(0)
                            )
                }
                //oraFin
                val fine = modelData.edit.input.run {
                    oraFinRapportino?.toInt() ?: return@run null
                    minFinRapportino?.toInt() ?: return@run null
                    (
                            Instant.now().atZone(ZoneId.systemDefault())
                                .withMinute(minFinRapportino!!.toInt())
                                .withHour(oraFinRapportino!!.toInt())
                                .withSecond(0)
                            )
                }

                // The duration shows only when both times exist. For example, 08:00 to 12:30 shows
                // 4:30:00, and an end before the start shows "Errore".
                if (ini != null && fine != null) {
                    updateDuration(ini, fine)
                }
            }

            if (App.getInstance().appConfig.composizioneImpianto.orFalse()) {
                // The counts add up quantities, not entries: coqtaart for existing and removed
                // components and slqtaper for added ones. Null quantities count as 0.0, and a null
                // list shows "0".
                binding.composizioneNull.isVisible = modelData.edit.componenti == null
                binding.countComposizione.text =
                    modelData.edit.componenti?.sumOf { it.coqtaart ?: 0.0 }
                        ?.toFormattedDoubleByProductConfig() ?: "0"
                binding.countNew.text =
                    modelData.edit.input.compoAdd?.sumOf { it.slqtaper ?: 0.0 }
                        ?.toFormattedDoubleByProductConfig() ?: "0"
                binding.countDel.text =
                    modelData.edit.input.compoDel?.sumOf { it.coqtaart ?: 0.0 }
                        ?.toFormattedDoubleByProductConfig() ?: "0"
            }

            // Runs last, so the total reflects the field text already on screen.
            updateTotale()
        }
    }

    /**
     * Formats the span from one time to another as hours:minutes:seconds, with hours allowed to
     * exceed 23. By default the span ends now. For example, 5025 seconds gives 5025 / 3600 = 1,
     * (5025 % 3600) / 60 = 23 and 5025 % 60 = 45, shown as 1:23:45. A negative span shows
     * "Errore".
     */
    fun updateDuration(from: Temporal, to: Temporal = Instant.now().atZone(ZoneId.systemDefault())) {
        val between = Duration.between(from, to).seconds
        if (between >= 0) {
            binding.oreTot.text = String.format(
                "%d:%02d:%02d",
                between / 3600,
                (between % 3600) / 60,
                (between % 60)
            )
        } else {
            binding.oreTot.text = "Errore"
        }
    }

    /**
     * Works only when almenoUnPagamento() is true. It parses each enabled amount field, writes it
     * to edit.input, adds them up, stores the sum in edit.input.totale and shows it. Disabled
     * fields count as 0.0 and keep their stored value. For example, materiale 10, dirittoChiamata
     * 25.5, manodopera 50 with speseViaggio off gives 85.5. When almenoUnPagamento() is false
     * nothing is parsed, so typed amounts do not reach edit.input.
     */
    fun updateTotale() {
        with(binding) {
            if (almenoUnPagamento()) {
                totale.setText(
                    (
                            (if (App.getInstance().appConfig.materiali.orFalse()) {
                                // apply returns the parsed value itself, so the write-back to
                                // edit.input happens inside the sum.
                                materiale.trim().toFormattedDouble().apply {
                                    modelData.edit.input.materiale = this
                                }
                            } else 0.0) +
                                    (if (App.getInstance().appConfig.dirittoChiamata.orFalse()) {
                                        dirittoChiamata.trim().toFormattedDouble().apply {
                                            modelData.edit.input.dirittoChiamata = this
                                        }
                                    } else 0.0) +
                                    (if (App.getInstance().appConfig.manodopera.orFalse()) {
                                        manodopera.trim().toFormattedDouble().apply {
                                            modelData.edit.input.manodopera = this
                                        }
                                    } else 0.0) +
                                    (if (App.getInstance().appConfig.speseViaggio.orFalse()) {
                                        speseViaggio.trim().toFormattedDouble().apply {
                                            modelData.edit.input.speseViaggio = this
                                        }
                                    } else 0.0)
                            ).also { modelData.edit.input.totale = it }.formattedForInputText()
                )
            }
        }
    }

    /**
     * With no oldPosition this adds a closure code. With one, it replaces or removes the code at
     * that index. The sheet lists every code in codiciChiusure that is not already chosen, plus
     * the one being edited, so no code can be picked twice.
     */
    fun editChiusura(oldPosition: Int? = null) {
        val selected: List<String?> =
            chiusure(modelData.edit.input, modelData.codiciChiusure)
                .map { it.cccodice }
        // oldPosition must be a valid index into the current closure codes, or the list access
        // throws.
        val selectedItem: String? = oldPosition?.let { selected[it] }
        val list =
            modelData.codiciChiusure.map {
                BottomSheetSelectItem(
                    id = it.cccodice,
                    title = (it.cccodice?.trim() ?: "") + " " + (it.ccdescr?.trim() ?: "")
                )
            }
                .filter {
                    // For example, with A and B chosen and position 1 (B) being edited, A is
                    // filtered out, B stays so it can be kept, and every unchosen code remains.
                    !selected.contains(it.id) || selectedItem == it.id
                }.toMutableList()
        if (oldPosition != null) {
            // entry with no id: selecting it removes the closure code at oldPosition
            list.add(
                0,
                BottomSheetSelectItem(
                    id = null,
                    iconRes = R.drawable.ic_baseline_close_24,
                    title = getString(R.string.Rimuovi_codice_chiusura)
                )
            )
        }

        // On selection the current codes are read again from edit.input. The edited list is passed
        // with edit.input to chiusureReplace, then submitted to the adapter, and updateUi
        // refreshes the add button and the total.
        bottomSelectShow(
            title = getString(R.string.codice_chiusura),
            searchble = true,
            autoFocus = true,
            closeOnSelect = true,
            list = list,
            selected = { _, v ->
                val current = chiusure(modelData.edit.input, modelData.codiciChiusure).toMutableList()
                val chiusura = modelData.codiciChiusure.firstOrNull { it.cccodice == v.id }
                if (v.id == null && oldPosition != null) {
                    // Picking the entry with no id while editing a position removes the code at
                    // that position.
                    current.removeAt(oldPosition)
                } else if (oldPosition == null) {
                    current.add(chiusura!!)
                } else {
                    current.removeAt(oldPosition)
                    // Removing and then inserting at the same index swaps the code in place, so
                    // the other codes keep their order.
                    current.add(oldPosition, chiusura!!)
                }
                chiusureReplace(modelData.edit.input, current)
                adapter.submitList(current)
                updateUi()
            }
        )
    }
}
