/*
 * Shows one list that merges chiamate and manutenzioni rows, narrowed by a search box and four
 * status checkboxes, and routes each row's buttons to accept, refuse, release, close or navigation
 * flows. setupCreate subscribes to the data flows and to the result LiveData of each server
 * action. setupUI binds the views and restores the checkbox state. Every data emission, keystroke
 * or checkbox change ends in filterList, which rebuilds the list from the two cached item lists.
 * Actions that change server state ask for confirmation first. Some also first require a plant
 * barcode scan through CameraBottomSheet, which needs camera permission.
 */
package it.calmerel.interventi.ui.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import dagger.hilt.android.AndroidEntryPoint
import it.calmerel.interventi.App
import it.calmerel.interventi.R
import it.calmerel.interventi.data.AppAction
import it.calmerel.interventi.data.BottomSheetSelectItem
import it.calmerel.interventi.data.ChiamateViewModel
import it.calmerel.interventi.data.DataType
import it.calmerel.interventi.data.FilterViewModel
import it.calmerel.interventi.data.ItemStatus
import it.calmerel.interventi.data.NavFilter
import it.calmerel.interventi.data.Status
import it.calmerel.interventi.data.UiDataModel
import it.calmerel.interventi.databinding.ListaBinding
import it.calmerel.interventi.models.ChiamataRifiutaInput
import it.calmerel.interventi.models.ChiamataRilasciaInput
import it.calmerel.interventi.models.ChiamateAccettaInput
import it.calmerel.interventi.ui.adapter.UiDataModelAdapter
import it.calmerel.interventi.ui.widget.CameraBottomSheet
import it.calmerel.interventi.util.orDefault
import it.calmerel.interventi.util.orFalse
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Hilt generates Hilt_ListaFragment as a subclass of BaseFragment, so the members used here
 * without a declaration (myActivity, showMessage, missingPermissions and the rest) come from that
 * chain.
 */
@AndroidEntryPoint(BaseFragment::class)
class ListaFragment : Hilt_ListaFragment() {

    /**
     * Non-null only between onCreateView and onDestroyView. Reading binding outside that window
     * throws, because of the !! in the getter.
     */
    private var _binding: ListaBinding? = null
    private val binding get() = _binding!!

    /**
     * model is scoped to this fragment. modelFilter is scoped to the activity, so the status
     * checkboxes keep their state across other list destinations, including the ones opened with
     * actionListaToSelf.
     */
    val model by viewModels<ChiamateViewModel>()
    val modelFilter by activityViewModels<FilterViewModel>()
    val args: ListaFragmentArgs by navArgs()

    /**
     * Built lazily on first access in setupUI. The callback maps each row action to a handler:
     * STAMPA and CHIUDI share stampaChiudi, and every action not listed falls through to apri.
     */
    val adapter by lazy {
        UiDataModelAdapter(App.instance.appConfig) { data, action ->
            when (action) {
                AppAction.ACCETTATA -> accetta(data)
                AppAction.RIFUITA -> rifiuta(data)
                AppAction.ALTRO -> altro(data)
                AppAction.STAMPA, AppAction.CHIUDI -> stampaChiudi(data)
                AppAction.RILASCIA -> rilascia(data)
                else -> apri(data, action)
            }
        }
    }

    /**
     * Latest snapshot of each source. Each emission replaces the list wholesale, and filterList
     * merges the two lists.
     */
    val itemsChiamate = ArrayList<UiDataModel>()
    val itemsManutenzioni = ArrayList<UiDataModel>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = ListaBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * With a non-blank plant code in navFilter, both sources are observed for that plant whatever
     * the chiamate and manutenzioni flags say. Otherwise each flag enables its own source, and if
     * neither flag is set the list stays empty. Collection runs only while the fragment is at
     * least STARTED, which is when binding, read by filterList, is available.
     */
    override fun setupCreate(savedInstanceState: Bundle?) {
        if (!args.navFilter.impianto.isNullOrBlank()) {
            model.observeManutenzioniByImpianto(args.navFilter.impianto!!)
                .flowWithLifecycle(lifecycle, Lifecycle.State.STARTED)
                .onEach {
                    // Clear-then-add means an empty emission empties this half of the list, while
                    // the other half keeps its last snapshot.
                    itemsManutenzioni.clear()
                    itemsManutenzioni.addAll(it)
                    filterList()
                }
                .launchIn(lifecycleScope)
            model.observeChiamateByImpianto(args.navFilter.impianto!!)
                .flowWithLifecycle(lifecycle, Lifecycle.State.STARTED)
                .onEach {
                    itemsChiamate.clear()
                    itemsChiamate.addAll(it)
                    filterList()
                }
                .launchIn(lifecycleScope)
        } else {
            if (args.navFilter.manutenzioni) {
                model.listaManutenzioni()
                    .flowWithLifecycle(lifecycle, Lifecycle.State.STARTED)
                    .onEach {
                        itemsManutenzioni.clear()
                        // The unfiltered flows give raw items, so each one is wrapped in
                        // UiDataModel here; the plant-filtered flows already emit UiDataModel.
                        itemsManutenzioni.addAll(it.map { UiDataModel(manprog = it) })
                        filterList()
                    }
                    .launchIn(lifecycleScope)
            }
            if (args.navFilter.chiamate) {
                model.listaChiamate()
                    .flowWithLifecycle(lifecycle, Lifecycle.State.STARTED)
                    .onEach {
                        itemsChiamate.clear()
                        itemsChiamate.addAll(it.map { UiDataModel(chiamate = it) })
                        filterList()
                    }
                    .launchIn(lifecycleScope)
            }
        }

        // All action results follow the same pattern: LOADING shows the shared loading dialog,
        // SUCCESS hides it, and ERROR hides it and passes the error to the activity's handler.
        // Null values are ignored.
        model.chiamataAccettaResult.observe(this) {
            it?.also { resource ->
                when (resource.status) {
                    Status.SUCCESS -> myActivity?.loading?.dismiss()
                    Status.ERROR -> {
                        myActivity?.loading?.dismiss()
                        myActivity?.catchApiException(resource.error)
                    }
                    Status.LOADING -> myActivity?.loading?.show()
                }
            }
        }
        model.chiamataRifiutaResult.observe(this) {
            it?.also { resource ->
                when (resource.status) {
                    Status.SUCCESS -> myActivity?.loading?.dismiss()
                    Status.ERROR -> {
                        myActivity?.loading?.dismiss()
                        myActivity?.catchApiException(resource.error)
                    }
                    Status.LOADING -> myActivity?.loading?.show()
                }
            }
        }
        model.manutenzioneAccettaResult.observe(this) {
            it?.also { resource ->
                when (resource.status) {
                    Status.SUCCESS -> myActivity?.loading?.dismiss()
                    Status.ERROR -> {
                        myActivity?.loading?.dismiss()
                        myActivity?.catchApiException(resource.error)
                    }
                    Status.LOADING -> myActivity?.loading?.show()
                }
            }
        }
        model.chiamataRilasciaResult.observe(this) {
            it?.also { resource ->
                when (resource.status) {
                    Status.SUCCESS -> myActivity?.loading?.dismiss()
                    Status.ERROR -> {
                        myActivity?.loading?.dismiss()
                        myActivity?.catchApiException(resource.error)
                    }
                    Status.LOADING -> myActivity?.loading?.show()
                }
            }
        }
        model.manutenzioneRilasciaResult.observe(this) {
            it?.also { resource ->
                when (resource.status) {
                    Status.SUCCESS -> myActivity?.loading?.dismiss()
                    Status.ERROR -> {
                        myActivity?.loading?.dismiss()
                        myActivity?.catchApiException(resource.error)
                    }
                    Status.LOADING -> myActivity?.loading?.show()
                }
            }
        }
        // Answers the lookup that accettaImpl starts for manutenzioni. With exactly one item, the
        // single-item confirmation follows. With more than one, a multi-select sheet opens. With
        // zero or null data, only the loading dialog is dismissed.
        model.altreManDaAccetareResult.observe(this) {
            it?.also { resource ->
                when (resource.status) {
                    Status.SUCCESS -> {
                        myActivity?.loading?.dismiss()
                        if (resource.data?.size == 1) {
                            accettaImplSolo(resource.data.first())
                        } else if ((resource.data?.size ?: 0) > 1) {
                            // Each entry keeps the index of its source item, which lets okClick
                            // map a selected entry back to resource.data by position.
                            val list = resource.data?.map {
                                BottomSheetSelectItem(
                                    title = it.tipoManutenzione().orEmpty()
                                )
                            } ?: arrayListOf()
                            bottomSelectShow(
                                title = "Su questo impianto sono presenti più manutenzioni",
                                msg = "Seleziona quelle che deideri accettare",
                                okClick = {
                                    list.forEachIndexed { idx, item ->
                                        if (item.selected) {
                                            // Every selected entry sends its own accept request.
                                            // Three selections mean three calls, each driving the
                                            // loading dialog through manutenzioneAccettaResult.
                                            resource.data?.get(idx)?.also { selected ->
                                                model.manutenzioneAccetta(selected.baseInput())
                                            }
                                        }
                                    }
                                },
                                list = list,
                                multiSelect = true
                            )
                        }
                    }
                    Status.ERROR -> {
                        myActivity?.loading?.dismiss()
                        myActivity?.catchApiException(resource.error)
                    }
                    Status.LOADING -> myActivity?.loading?.show()
                }
            }
        }
    }

    override fun setupUI(savedInstanceState: Bundle?) {
        // The add menu appears only on lists that include chiamate and only when
        // abilitaInserimentoChiamate is positive; a null value counts as 0. onCreateOptionsMenu
        // repeats the same test before inflating.
        if (args.navFilter.chiamate && (App.instance.appConfig.abilitaInserimentoChiamate
                ?: 0) > 0
        ) {
            setHasOptionsMenu(true)
        }
        with(binding) {
            filterCheckLayout.visibility = View.VISIBLE
            list.adapter = adapter
            // With no item animator, the frequent resubmissions from filterList update the rows
            // without change animations.
            list.itemAnimator = null
            searchInput.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
                }

                // Every keystroke refilters the full cached lists on the main thread.
                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                    filterList()
                }
            })
            // A null abilitaBarcode counts as false, so the scan button is hidden by default.
            buttonScan.visibility = if (App.instance.appConfig.abilitaBarcode.orFalse()) {
                View.VISIBLE
            } else {
                View.GONE
            }
            buttonScan.setOnClickListener {
                openScan()
            }

            // The checkboxes are set before their listeners are attached, so restoring the state
            // does not trigger four extra filterList calls.
            modelFilter.statusFilter.value?.apply {
                filterCheckDaAccettare.isChecked = DA_ACCETTARE
                filterCheckAccettate.isChecked = ACCETTATA
                filterCheckCompletate.isChecked = CHIUSO
                filterCheckRifiutate.isChecked = RIFUITATA
            }

            // The listener changes the shared status object in place rather than posting a new
            // value, then refilters straight away.
            filterCheckDaAccettare.setOnCheckedChangeListener { _, isChecked ->
                modelFilter.statusFilter.value?.apply {
                    DA_ACCETTARE = isChecked
                }
                filterList()
            }
            filterCheckAccettate.setOnCheckedChangeListener { _, isChecked ->
                modelFilter.statusFilter.value?.apply {
                    ACCETTATA = isChecked
                }
                filterList()
            }
            filterCheckCompletate.setOnCheckedChangeListener { _, isChecked ->
                modelFilter.statusFilter.value?.apply {
                    CHIUSO = isChecked
                }
                filterList()
            }
            filterCheckRifiutate.setOnCheckedChangeListener { _, isChecked ->
                modelFilter.statusFilter.value?.apply {
                    RIFUITATA = isChecked
                }
                filterList()
            }
        }
    }

    /**
     * Builds a status whitelist from the checkboxes. With only ACCETTATA checked, the whitelist is
     * [ACCETTATA]; with none checked, all four statuses pass. If statusFilter has no value, the
     * whitelist stays empty and nothing is shown.
     */
    fun filterList() {
        val listFilter = ArrayList<ItemStatus>()
        modelFilter.statusFilter.value?.also { itemStatus ->
            // with no status selected, every status is shown
            val zeroSelected =
                !itemStatus.DA_ACCETTARE && !itemStatus.ACCETTATA && !itemStatus.CHIUSO && !itemStatus.RIFUITATA
            if (itemStatus.DA_ACCETTARE || zeroSelected) {
                listFilter.add(ItemStatus.DA_ACCETTARE)
            }
            if (itemStatus.ACCETTATA || zeroSelected) {
                listFilter.add(ItemStatus.ACCETTATA)
            }
            if (itemStatus.CHIUSO || zeroSelected) {
                listFilter.add(ItemStatus.CHIUSO)
            }
            if (itemStatus.RIFUITATA || zeroSelected) {
                listFilter.add(ItemStatus.RIFUITATA)
            }
        }
        // Lowercasing both sides makes the match a case-insensitive substring test on
        // searchFields(). An empty or blank query matches every row.
        val filterText = binding.searchInput.text.toString().trim().lowercase()
        val filterManutenzioni = itemsManutenzioni.filter {
            it.searchFields().lowercase().contains(filterText) && listFilter.contains(it.stato())
        }
        val filterChiamate = itemsChiamate.filter {
            it.searchFields().lowercase().contains(filterText) && listFilter.contains(it.stato())
        }
        val filter = filterManutenzioni + filterChiamate
        // Manutenzioni are concatenated first, and sortedBy is stable, so within one status they
        // stay ahead of chiamate.
        val sort = filter.sortedBy { it.stato() }
        adapter.submitList(sort)
    }

    /**
     * With camera permission already granted, the sheet scans a plant code and reopens this same
     * list filtered by that code, titled with the Impianto string followed by the code. Otherwise
     * only the permission request is launched and no scan starts.
     */
    fun openScan() {
        val p = missingPermissions()
        if (p.isEmpty()) {
            val modalBottomSheet = CameraBottomSheet(action = {
                findNavController().navigate(
                    ListaFragmentDirections.actionListaToSelf(
                        "${getString(R.string.Impianto)} $it",
                        NavFilter(impianto = it)
                    )
                )
            })
            modalBottomSheet.isCancelable = true
            modalBottomSheet.show(childFragmentManager, "dialog")
        } else if (shouldRationalePermissions()) {
            requestPermissionCameraLauncher.launch(p.toTypedArray())
        } else {
            requestPermissionCameraLauncher.launch(p.toTypedArray())
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (args.navFilter.chiamate && (App.instance.appConfig.abilitaInserimentoChiamate
                ?: 0) > 0
        ) {
            inflater.inflate(R.menu.menu_aggiungi, menu)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns false for other items so the host can still handle them.
        if (item.itemId == R.id.menu_id_add) {
            findNavController().navigate(
                ListaFragmentDirections.goInserimento()
            )
            return true
        }
        return false
    }

    /**
     * Per-type configuration decides whether the user must scan the plant barcode before
     * accepting. Types other than CHIAMATE and MANUTENZIONI never require it. The sheet receives
     * the row's plant code and runs accettaImpl from its action.
     */
    internal fun accetta(data: UiDataModel) {
        val accettaBarcode = when (data.modelType) {
            DataType.CHIAMATE -> App.instance.appConfig.chiamateAccettaBarcode.orFalse()
            DataType.MANUTENZIONI -> App.instance.appConfig.manutenzioniAccettaBarcode.orFalse()
            else -> false
        }
        if (accettaBarcode) {
            val p = missingPermissions()
            if (p.isEmpty()) {
                val modalBottomSheet = CameraBottomSheet(
                    data.codiceImpianto(),
                    action = { accettaImpl(data) })
                modalBottomSheet.isCancelable = true
                modalBottomSheet.show(childFragmentManager, "dialog")
            } else if (shouldRationalePermissions()) {
                requestPermissionCameraLauncher.launch(p.toTypedArray())
            } else {
                requestPermissionCameraLauncher.launch(p.toTypedArray())
            }
        } else {
            accettaImpl(data)
        }
    }

    private fun accettaImpl(data: UiDataModel) {
        // A manutenzione with a real plant code, meaning neither "-" nor blank, triggers a server
        // lookup of other manutenzioni on that plant. The follow-up happens in the
        // altreManDaAccetareResult observer, not here.
        if (data.modelType == DataType.MANUTENZIONI && (data.codiceImpianto() != "-" && data.codiceImpianto()
                .trim() != "")
        ) {
            model.altreManDaAccetare(data.codiceImpianto())
        } else {
            accettaImplSolo(data)
        }
    }

    private fun accettaImplSolo(data: UiDataModel) {
        showMessage(
            title = getString(R.string.Conferma),
            msg = if (data.modelType == DataType.CHIAMATE) {
                getString(R.string.conferma_accetta_chiamata)
            } else {
                getString(R.string.conferma_accetta_manutenzione)
            },
            textPositive = getString(R.string.Si),
            okClick = {
                if (data.modelType == DataType.CHIAMATE) {
                    // A chiamata is accepted by its idx with an empty acceptance note. If
                    // chiamate() is null, no request is sent.
                    data.chiamate()?.also { model.chiamataAccetta(ChiamateAccettaInput(idx = it.idx.orDefault(), noteAccettazione = "")) }
                } else {
                    model.manutenzioneAccetta(data.baseInput())
                }
            },
            textNegative = getString(R.string.No),
            cancelable = true
        )
    }

    /**
     * Same barcode gate as accetta, using the refusal configuration flags.
     */
    internal fun rifiuta(data: UiDataModel) {
        val rifiutaBarcode = when (data.modelType) {
            DataType.CHIAMATE -> App.instance.appConfig.chiamateRifiutaBarcode.orFalse()
            DataType.MANUTENZIONI -> App.instance.appConfig.manutenzioniRifiutaBarcode.orFalse()
            else -> false
        }
        if (rifiutaBarcode) {
            val p = missingPermissions()
            if (p.isEmpty()) {
                val modalBottomSheet = CameraBottomSheet(
                    data.codiceImpianto(),
                    action = { rifiutaImpl(data) })
                modalBottomSheet.isCancelable = true
                modalBottomSheet.show(childFragmentManager, "dialog")
            } else if (shouldRationalePermissions()) {
                requestPermissionCameraLauncher.launch(p.toTypedArray())
            } else {
                requestPermissionCameraLauncher.launch(p.toTypedArray())
            }
        } else {
            rifiutaImpl(data)
        }
    }

    /**
     * The request is built from chiamate() alone, so a row without it sends nothing after
     * confirmation.
     */
    private fun rifiutaImpl(data: UiDataModel) {
        showMessage(
            title = getString(R.string.Conferma),
            msg = getString(R.string.conferma_rifiuta_chiamata),
            textPositive = getString(R.string.Si),
            okClick = {
                data.chiamate()?.also { model.chiamataRifiuta(ChiamataRifiutaInput(idx = it.idx.orDefault())) }
            },
            textNegative = getString(R.string.No),
            cancelable = true
        )
    }

    /**
     * Opens the other-actions screen for the row, identified by its seriale.
     */
    internal fun altro(data: UiDataModel) {
        findNavController().navigate(
            ListaFragmentDirections.actionListaToAltro(data.seriale())
        )
    }

    /**
     * The barcode scan is demanded only for rows not yet CHIUSO; closed rows go straight to the
     * detail screen.
     */
    internal fun stampaChiudi(data: UiDataModel) {
        val stampaChiudiBarcode = when (data.modelType) {
            DataType.CHIAMATE -> App.instance.appConfig.chiamateChiudiBarcode.orFalse()
            DataType.MANUTENZIONI -> App.instance.appConfig.manutenzioniChiudiBarcode.orFalse()
            else -> false
        }
        if (stampaChiudiBarcode && data.stato() != ItemStatus.CHIUSO) {
            val p = missingPermissions()
            if (p.isEmpty()) {
                val modalBottomSheet = CameraBottomSheet(
                    data.codiceImpianto(),
                    action = { stampaChiudiImpl(data) })
                modalBottomSheet.isCancelable = true
                modalBottomSheet.show(childFragmentManager, "dialog")
            } else if (shouldRationalePermissions()) {
                requestPermissionCameraLauncher.launch(p.toTypedArray())
            } else {
                requestPermissionCameraLauncher.launch(p.toTypedArray())
            }
        } else {
            stampaChiudiImpl(data)
        }
    }

    /**
     * When dpiCheckbox is enabled and the row is still open, the user must confirm the message_dpi
     * prompt before the detail opens. The detail receives the seriale and a flag that is true only
     * for CHIUSO rows.
     */
    private fun stampaChiudiImpl(data: UiDataModel) {
        if (App.instance.appConfig.dpiCheckbox.orFalse() && (data.stato() != ItemStatus.CHIUSO)) {
            showMessage(
                title = getString(R.string.Conferma),
                msg = getString(R.string.message_dpi),
                textPositive = getString(R.string.Si),
                okClick = {
                    findNavController().navigate(
                        ListaFragmentDirections.actionListaToDet(
                            data.seriale(),
                            data.stato() == ItemStatus.CHIUSO
                        )
                    )
                },
                textNegative = getString(R.string.No)
            )
        } else {
            findNavController().navigate(
                ListaFragmentDirections.actionListaToDet(
                    data.seriale(),
                    data.stato() == ItemStatus.CHIUSO
                )
            )
        }
    }

    /**
     * After confirmation, a chiamata is released by its idx, and any other type through its
     * baseInput().
     */
    internal fun rilascia(data: UiDataModel) {
        showMessage(
            title = getString(R.string.Conferma),
            msg = "Sei sciuro?",
            textPositive = getString(R.string.Si),
            okClick = {
                if (data.modelType == DataType.CHIAMATE) {
                    data.chiamate()?.also {
                        model.chiamataRilascia(ChiamataRilasciaInput(idx = it.idx.orDefault()))
                    }
                } else {
                    model.manutenzioneRilascia(data.baseInput())
                }
            },
            textNegative = getString(R.string.No)
        )
    }

    /** Phone, map, the plant's histories and the customer record of a row. */
    internal fun apri(data: UiDataModel, action: AppAction) {
        when (action) {
            // The trimmed phone number is URI-encoded into a tel: URI for ACTION_DIAL, which opens
            // the dialer with the number ready without placing the call.
            AppAction.TELEFONO -> startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(data.telefono().trim()))))
            // A geo:0,0 URI with a q parameter asks the map app to search for the encoded address
            // instead of showing fixed coordinates.
            AppAction.MAPPA -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(data.indirizzo().trim()))))
            // Both history screens are keyed by the row's plant code, and the customer record by
            // codcli().
            AppAction.STORICO_IMPIANTO ->
                findNavController().navigate(ListaFragmentDirections.actionListaToStoricoImpianto(data.codiceImpianto()))
            AppAction.STORICO_INTERVENTI ->
                findNavController().navigate(ListaFragmentDirections.actionListaToStoricoInterventi(data.codiceImpianto()))
            AppAction.ANAGRAFICA -> findNavController().navigate(ListaFragmentDirections.actionListaToAnagrafica(data.codcli()))
            else -> {}
        }
    }
}
