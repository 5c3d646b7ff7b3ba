/*
 * Loads a call or maintenance work voucher, shows it as a printable layout, and lets the user
 * sign, close and share it. setupUI asks the nav-graph view model to load the item for
 * args.seriale, and the initModelResult observer calls setupUi once loading succeeds. Closing can
 * first require a barcode scan, then asks for confirmation and calls the matching close method on
 * model. The result observers replace modelData.edit, rebind the layout and refresh the menu. The
 * static bindBuono takes all its state as parameters and reads no fragment fields, so it can fill
 * any BuonoLayoutStampaBinding. modelData.edit is the shared state that every step reads and
 * mutates.
 */
package it.calmerel.interventi.ui.fragment

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import androidx.fragment.app.viewModels
import androidx.hilt.navigation.fragment.hiltNavGraphViewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.ConcatAdapter
import com.caverock.androidsvg.SVG
import dagger.hilt.android.AndroidEntryPoint
import it.calmerel.interventi.App
import it.calmerel.interventi.R
import it.calmerel.interventi.data.ChiamateDataViewModel
import it.calmerel.interventi.data.ChiamateViewModel
import it.calmerel.interventi.data.DataType
import it.calmerel.interventi.data.DomainRoom
import it.calmerel.interventi.data.EditItem
import it.calmerel.interventi.data.ItemStatus
import it.calmerel.interventi.data.PrintUtils
import it.calmerel.interventi.data.Status
import it.calmerel.interventi.data.UiDataModel
import it.calmerel.interventi.data.almenoUnPagamento
import it.calmerel.interventi.data.logo
import it.calmerel.interventi.databinding.BuonoBinding
import it.calmerel.interventi.databinding.BuonoLayoutStampaBinding
import it.calmerel.interventi.models.Chiusure
import it.calmerel.interventi.ui.adapter.BuonoArticoloAdapter
import it.calmerel.interventi.ui.adapter.BuonoArticoloHeaderAdapter
import it.calmerel.interventi.ui.adapter.BuonoRigaAdapter
import it.calmerel.interventi.ui.widget.CameraBottomSheet
import it.calmerel.interventi.ui.widget.SignatureBottomSheet
import it.calmerel.interventi.util.formattedForLabel
import it.calmerel.interventi.util.orFalse
import java.time.LocalDateTime

@AndroidEntryPoint(BaseFragment::class)
class BuonoFragment : Hilt_BuonoFragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView so the destroyed view hierarchy is not
     * held; binding throws if it is read outside that window.
     */
    private var _binding: BuonoBinding? = null

    private val binding get() = _binding!!

    /**
     * Fragment-scoped view model that only runs the two close requests and publishes their
     * results.
     */
    val model by viewModels<ChiamateViewModel>()

    /**
     * Scoped to the det_nav navigation graph, so the loaded edit and the lookup lists outlive this
     * fragment and are shared by every fragment in that graph.
     */
    val modelData by hiltNavGraphViewModels<ChiamateDataViewModel>(R.id.det_nav)

    val args by navArgs<DetFragmentArgs>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = BuonoBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun setupCreate(savedInstanceState: Bundle?) {
        // LOADING shows the spinner, SUCCESS hides it and binds the voucher, and ERROR reports the
        // failure and pops back because there is nothing to show; a null resource or status falls
        // into the empty branch.
        modelData.initModelResult.observe(this) {
            when (it?.status) {
                Status.SUCCESS -> {
                    myActivity?.loading?.dismiss()
                    setupUi()
                }
                Status.ERROR -> {
                    myActivity?.loading?.dismiss()
                    myActivity?.catchApiException(it.error)
                    findNavController().popBackStack()
                }
                Status.LOADING -> {
                    myActivity?.loading?.show()
                }
                else -> {}
            }
        }

        model.chiamatachiamataChiudiResult.observe(this, Observer {
            when (it?.status) {
                Status.SUCCESS -> {
                    myActivity?.loading?.dismiss()
                    // Only the server data is replaced; the typed input and the signature SVG are
                    // carried over. When data is null the edit stays as it was, but the layout is
                    // still rebound.
                    it.data?.let { d ->
                        modelData.edit = EditItem(
                            UiDataModel(d),
                            modelData.edit.input,
                            modelData.edit.svg
                        )
                    }
                    setupUi()
                    // Makes the menu be rebuilt, so onCreateOptionsMenu reads the new state and
                    // swaps Chiudi for Stampa once the item is closed.
                    activity?.invalidateMenu()
                }
                Status.ERROR -> {
                    myActivity?.loading?.dismiss()
                    myActivity?.catchApiException(it.error)
                }
                Status.LOADING -> {
                    myActivity?.loading?.show()
                }
                else -> {}
            }
        })

        model.manutenzioneChiudiResult.observe(this, Observer {
            when (it?.status) {
                Status.SUCCESS -> {
                    myActivity?.loading?.dismiss()
                    // The maintenance result goes into the manprog slot of UiDataModel, and input
                    // and signature are kept as in the call branch.
                    it.data?.let { d ->
                        modelData.edit = EditItem(
                            UiDataModel(manprog = d),
                            modelData.edit.input,
                            modelData.edit.svg
                        )
                    }
                    setupUi()
                    activity?.invalidateMenu()
                }
                Status.ERROR -> {
                    myActivity?.loading?.dismiss()
                    myActivity?.catchApiException(it.error)
                }
                Status.LOADING -> {
                    myActivity?.loading?.show()
                }
                else -> {}
            }
        })
    }

    override fun setupUI(savedInstanceState: Bundle?) {
        // Only starts loading; the layout is bound later by the initModelResult observer in
        // setupCreate.
        modelData.initModel(args.seriale)
    }

    fun setupUi() {
        setHasOptionsMenu(true)
        binding.buonoLayout.let {
            // The signature area is highlighted only while the item is not closed; a closed
            // voucher shows it transparent.
            if (modelData.edit.data.stato() != ItemStatus.CHIUSO) {
                val color: Int = App.instance.getColor(R.color.firma_area)
                it.firmaArea.setBackgroundColor(color)
            } else {
                it.firmaArea.setBackgroundColor(Color.TRANSPARENT)
            }
            it.firmaArea.setOnClickListener {
                // The state is checked again at click time, so a listener attached before closing
                // does not open the signature sheet after the item is closed.
                if (modelData.edit.data.stato() != ItemStatus.CHIUSO) openSign()
            }

            bindBuono(
                binding = it,
                edit = modelData.edit,
                codiciChiusure = modelData.codiciChiusure,
                lista_cau_pag = modelData.lista_cau_pag,
                lista_esito = modelData.lista_esito
            )
        }
    }

    /**
     * Entry point of the Stampa menu item; it decides whether confirmation is needed before
     * building the image.
     */
    fun share() {
        // A null or blank serialeBuono means the item has not been synced yet. Sharing is still
        // allowed, but only after confirmation.
        if (modelData.edit.data.serialeBuono().isNullOrBlank()) {
            showMessage(
                title = getString(R.string.Conferma),
                msg = "Il buono non ha ancora un codice per mancata sincronizzazione. Sei sicuro che vuoi condividere lo stesso il buono?",
                positiveButtonText = getString(R.string.Si),
                positiveButtonCallback = {
                    shareImpl()
                },
                negativeButtonText = getString(R.string.No),
                callOnDismiss = true
            )
        } else {
            shareImpl()
        }
    }

    fun shareImpl() {
        // Renders the voucher to a file using the same edit and lookup lists as the screen; when
        // it returns null the method does nothing.
        val photoFile = PrintUtils.printChiamata(
            edit = modelData.edit,
            codiciChiusure = modelData.codiciChiusure,
            lista_cau_pag = modelData.lista_cau_pag,
            lista_esito = modelData.lista_esito
        )
        if (photoFile != null) {
            // The authority must match a FileProvider declared by the app, and getUriForFile
            // throws IllegalArgumentException for a file outside that provider's configured paths.
            val uri = FileProvider.getUriForFile(
                requireContext(),
                "it.calmerel.interventi.polo.dev",
                photoFile
            )
            val share = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_STREAM, uri)
                // Lets the receiving app read the content URI without holding storage permissions.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val contentResolver = requireContext().contentResolver
                setDataAndType(uri, contentResolver.getType(uri))
                // Assigning type calls Intent.setType, which clears the data set on the previous
                // line, so the receiver gets the file only through EXTRA_STREAM with type
                // image/jpg.
                type = "image/jpg"
            }
            // Starts the send Intent directly, without a chooser.
            startActivity(share)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        inflater.inflate(R.menu.menu_buono, menu)

        val itemChiudi = menu.findItem(R.id.menu_id_chiudi)
        // Chiudi and Stampa use opposite conditions, so exactly one of them is visible for any
        // state.
        itemChiudi.isVisible = modelData.edit.data.stato() != ItemStatus.CHIUSO

        val itemStampa = menu.findItem(R.id.menu_id_stampa)
        itemStampa.isVisible = modelData.edit.data.stato() == ItemStatus.CHIUSO
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returning false for other items leaves them to the activity or other fragments.
        return when (item.itemId) {
            R.id.menu_id_chiudi -> {
                chiudi()
                true
            }
            R.id.menu_id_stampa -> {
                share()
                true
            }
            else -> false
        }
    }

    private fun chiudi() {
        // A null or blank SVG means no signature yet; closing is still allowed, but only after
        // confirmation.
        val svg = modelData.edit.svg
        if (svg.isNullOrBlank()) {
            showMessage(
                title = getString(R.string.Conferma),
                msg = "Non hai inserito la firma se sicuro di voler continuare?",
                positiveButtonText = getString(R.string.Si),
                positiveButtonCallback = {
                    chiudiMessage()
                },
                negativeButtonText = getString(R.string.No),
                callOnDismiss = true
            )
        } else {
            chiudiMessage()
        }
    }

    private fun chiudiMessage() {

        // The scan requirement comes from per-type config flags; a null flag counts as false, and
        // any type other than calls and maintenance never needs a scan.
        val vnbarcode = when (modelData.edit.data.modelType) {
            DataType.CHIAMATE -> App.instance.appConfig.chiamateChiudiSalvaBarcode.orFalse()
            DataType.MANUTENZIONI -> App.instance.appConfig.manutenzioniChiudiSalvaBarcode.orFalse()
            else -> false
        }

        if(vnbarcode){
            // The plant code is handed to the scanner sheet as onlyThisCode, and the confirmation
            // step runs only from the sheet's action callback.
            val barcode = modelData.edit.data.codiceImpianto()
            val missingPermissions = missingPermissions()
            if (missingPermissions.isEmpty()) {
                val modalBottomSheet = CameraBottomSheet(
                    onlyThisCode = barcode,
                    action = { chiudiMessageImpl() }
                )
                modalBottomSheet.isCancelable = true
                modalBottomSheet.show(childFragmentManager, "dialog")
            } else {
                if (shouldRationalePermissions()) {
                    requestPermissionCameraLauncher.launch(missingPermissions.toTypedArray())
                } else {
                    requestPermissionCameraLauncher.launch(missingPermissions.toTypedArray())
                }
            }
        }else{
            chiudiMessageImpl()
        }
    }

    private fun chiudiMessageImpl() {
        // Any type other than CHIAMATE gets the maintenance wording here and the maintenance close
        // call below.
        val msg: String = if (modelData.edit.data.modelType == DataType.CHIAMATE) {
            getString(R.string.conferma_chiudi_chiamata)
        } else {
            getString(R.string.conferma_chiudi_manutenzione)
        }
        showMessage(
            title = getString(R.string.Conferma),
            msg = msg,
            positiveButtonText = getString(R.string.Si),
            positiveButtonCallback = {
                if (modelData.edit.data.modelType == DataType.CHIAMATE) {
                    // Sends the current input; the outcome arrives through
                    // chiamatachiamataChiudiResult, whose observer rebinds the screen.
                    model.chiamatachiamataChiudi(modelData.edit.input)
                } else {
                    model.manutenzioneChiudi(modelData.edit.input)
                }
            },
            negativeButtonText = getString(R.string.No),
            callOnDismiss = true
        )
    }

    fun openSign() {
        // Same gate as chiudiMessage, but driven by the signature barcode flags instead of the
        // close flags.
        val vnbarcode = when (modelData.edit.data.modelType) {
            DataType.CHIAMATE -> App.instance.appConfig.chiamateFirmaBarcode.orFalse()
            DataType.MANUTENZIONI -> App.instance.appConfig.manutenzioniFirmaBarcode.orFalse()
            else -> false
        }

        if(vnbarcode){
            val barcode = modelData.edit.data.codiceImpianto()
            val missingPermissions = missingPermissions()
            if (missingPermissions.isEmpty()) {
                val modalBottomSheet = CameraBottomSheet(
                    onlyThisCode = barcode,
                    action = { openSignImpl() }
                )
                modalBottomSheet.isCancelable = true
                modalBottomSheet.show(childFragmentManager, "dialog")
            } else {
                if (shouldRationalePermissions()) {
                    requestPermissionCameraLauncher.launch(missingPermissions.toTypedArray())
                } else {
                    requestPermissionCameraLauncher.launch(missingPermissions.toTypedArray())
                }
            }
        }else{
            openSignImpl()
        }
    }

    fun openSignImpl() {
        // The sheet opens with the current signer name. On confirm it stores the SVG and the name
        // in the shared edit, persists them with saveChiamataEdit, and rebinds only the print
        // layout, not the whole of setupUi.
        val modalBottomSheet = SignatureBottomSheet(
            nomeFirma = modelData.edit.input.firma,
            action = { firma, svg ->
                modelData.edit.svg = svg
                modelData.edit.input.firma = firma
                modelData.saveChiamataEdit()
                bindBuono(
                    binding = binding.buonoLayout,
                    edit = modelData.edit,
                    codiciChiusure = modelData.codiciChiusure,
                    lista_cau_pag = modelData.lista_cau_pag,
                    lista_esito = modelData.lista_esito
                )
            }
        )
        modalBottomSheet.isCancelable = true
        modalBottomSheet.show(childFragmentManager, "dialog")
    }

    companion object {

        fun bindBuono(
            binding: BuonoLayoutStampaBinding,
            edit: EditItem,
            codiciChiusure: List<Chiusure>,
            lista_cau_pag: ArrayList<DomainRoom>,
            lista_esito: ArrayList<DomainRoom>
        ) {

            // Calls get a fixed title; every other type gets the maintenance title followed by the
            // maintenance type, or by nothing when that is null, which leaves a trailing space.
            if(edit.data.modelType == DataType.CHIAMATE){
                binding.buonoDiLavoro.text = App.instance.getString(R.string.buono_di_lavoro)
            }else{
                binding.buonoDiLavoro.text = "${App.instance.getString(R.string.buono_di_manutenzione)} ${edit.data.tipoManutenzione() ?: ""}"
            }

            binding.numeroBuono.text = edit.data.serialeBuono()
            binding.indirizzo.text = Html.fromHtml(edit.data.indirizzoStampa(), Html.FROM_HTML_MODE_COMPACT)
            // When dataEffettiva is null the current time is printed, so it changes on each bind
            // until a date is set.
            binding.datetime.text = App.instance.formatterDate.format(edit.input.dataEffettiva ?: LocalDateTime.now())
            // The Kotlin literal "\\n" is a backslash and an n, so escaped newlines in the text
            // become HTML breaks. A null reference leaves the view's previous text in place.
            edit.data.riferimentoImpianto()?.let {
                val riferimentoImpianto = it.trim()
                binding.riferimentoImpianto.text =
                    Html.fromHtml(
                        riferimentoImpianto.replace("\\n", "<br>"),
                        Html.FROM_HTML_MODE_COMPACT
                    )
            }

            val buonoRigaAdapter = BuonoRigaAdapter()
            binding.listCodiciChiusura.apply {
                isNestedScrollingEnabled = false
                setHasFixedSize(false)
                adapter = buonoRigaAdapter
            }

            // Each of the ten closing codes is trimmed and matched against the trimmed cccodice.
            // Null codes are skipped, and unknown codes add an empty entry. For example, codes 1 =
            // "A01" (known), 2 = null and 3 = "ZZ" (unknown) give [description of A01, ""].
            val list = ArrayList<String>()
            edit.input.codiceChiusura1?.trim()?.let {
                val cc = codiciChiusure.firstOrNull { cc -> cc.cccodice?.trim() == it }
                list.add(cc?.ccdessup ?: "")
            }
            edit.input.codiceChiusura2?.trim()?.let {
                val cc = codiciChiusure.firstOrNull { cc -> cc.cccodice?.trim() == it }
                list.add(cc?.ccdessup ?: "")
            }
            edit.input.codiceChiusura3?.trim()?.let {
                val cc = codiciChiusure.firstOrNull { cc -> cc.cccodice?.trim() == it }
                list.add(cc?.ccdessup ?: "")
            }
            edit.input.codiceChiusura4?.trim()?.let {
                val cc = codiciChiusure.firstOrNull { cc -> cc.cccodice?.trim() == it }
                list.add(cc?.ccdessup ?: "")
            }
            edit.input.codiceChiusura5?.trim()?.let {
                val cc = codiciChiusure.firstOrNull { cc -> cc.cccodice?.trim() == it }
                list.add(cc?.ccdessup ?: "")
            }
            edit.input.codiceChiusura6?.trim()?.let {
                val cc = codiciChiusure.firstOrNull { cc -> cc.cccodice?.trim() == it }
                list.add(cc?.ccdessup ?: "")
            }
            edit.input.codiceChiusura7?.trim()?.let {
                val cc = codiciChiusure.firstOrNull { cc -> cc.cccodice?.trim() == it }
                list.add(cc?.ccdessup ?: "")
            }
            edit.input.codiceChiusura8?.trim()?.let {
                val cc = codiciChiusure.firstOrNull { cc -> cc.cccodice?.trim() == it }
                list.add(cc?.ccdessup ?: "")
            }
            edit.input.codiceChiusura9?.trim()?.let {
                val cc = codiciChiusure.firstOrNull { cc -> cc.cccodice?.trim() == it }
                list.add(cc?.ccdessup ?: "")
            }
            edit.input.codiceChiusura10?.trim()?.let {
                val cc = codiciChiusure.firstOrNull { cc -> cc.cccodice?.trim() == it }
                list.add(cc?.ccdessup ?: "")
            }

            // Keep an even number of entries
            if (list.size % 2 != 0) {
                // For example, three found descriptions become four entries, the last one blank.
                list.add("")
            }

            buonoRigaAdapter.submitList(list)

            // Articles are shown only when compoAdd has items. The header adapter comes first in
            // the ConcatAdapter and gets no list here.
            if(edit.input.compoAdd.isNullOrEmpty()){
                binding.listArticoli.visibility = View.GONE
            }else{
                binding.listArticoli.visibility = View.VISIBLE
                val articoloAdapter = BuonoArticoloAdapter()
                val headerAdapter = BuonoArticoloHeaderAdapter()
                binding.listArticoli.apply {
                    isNestedScrollingEnabled = false
                    setHasFixedSize(false)
                    adapter = ConcatAdapter(headerAdapter, articoloAdapter)
                }

                articoloAdapter.submitList(edit.input.compoAdd)
            }

            // Shown only when the start hour is set and stampaOrario is exactly true (null hides
            // it). Parts are padded to two digits, for example 8, 5, 17, 30 gives "08:05 - 17:30";
            // a part not yet filled in is left blank.
            if(edit.input.oraIniRapportino != null && App.instance.appConfig.stampaOrario == true){
                binding.datetimehm.visibility = View.VISIBLE
                binding.datetimehm.text = "${edit.input.oraIniRapportino?.padStart(2, '0')}:${
                    edit.input.minIniRapportino?.padStart(
                        2,
                        '0'
                    ).orEmpty()
                } - ${edit.input.oraFinRapportino?.padStart(2, '0').orEmpty()}:${edit.input.minFinRapportino?.padStart(2, '0').orEmpty()}"
            }else{
                binding.datetimehm.visibility = View.GONE
            }

            // Operator code and name come from the app-wide login token, not from the voucher, so
            // they show whoever is logged in at bind time; a null token gives empty text.
            binding.codiceOperatore.text = App.instance.token.value?.tccodice?.trim() ?: ""
            binding.nomeOperatore.text = App.instance.token.value?.tcdescri?.trim() ?: ""
            binding.nomeIncaricato.text = edit.input.firma?.trim() ?: ""

            // Each cost row is shown and filled only when its config flag is true; a hidden row's
            // text is not updated.
            binding.materialeLayout.visibility = if (App.instance.appConfig.materiali.orFalse()) View.VISIBLE else View.GONE
            binding.dirittoChiamataLayout.visibility = if (App.instance.appConfig.dirittoChiamata.orFalse()) View.VISIBLE else View.GONE
            binding.manodoperaLayout.visibility = if (App.instance.appConfig.manodopera.orFalse()) View.VISIBLE else View.GONE
            binding.speseViaggioLayout.visibility = if (App.instance.appConfig.speseViaggio.orFalse()) View.VISIBLE else View.GONE

            if(App.instance.appConfig.materiali.orFalse()) {
                binding.materiale.text = formattedForLabel(edit.input.materiale)
            }
            if(App.instance.appConfig.dirittoChiamata.orFalse()) {
                binding.dirittoChiamata.text = formattedForLabel(edit.input.dirittoChiamata)
            }
            if(App.instance.appConfig.manodopera.orFalse()) {
                binding.manodopera.text = formattedForLabel(edit.input.manodopera)
            }
            if(App.instance.appConfig.speseViaggio.orFalse()) {
                binding.speseViaggio.text = formattedForLabel(edit.input.speseViaggio)
            }
            // The total is always written, whichever cost rows are shown.
            binding.totale.text = formattedForLabel(edit.input.totale)
            // Needs almenoUnPagamento() to return true and prezzi_visibili to be exactly true;
            // null hides the section.
            binding.pagamentoLayout.visibility =
                if (almenoUnPagamento() && (App.instance.appConfig.prezzi_visibili == true))
                    View.VISIBLE
                else
                    View.GONE

            binding.tipoPagamentoLayout.visibility =
                if (App.instance.appConfig.tipoPagamento.orFalse()) View.VISIBLE else View.GONE

            // The payment description is found by trimmed key and notes are appended after a
            // space. For example, "Contanti" with notes "saldo" gives "Contanti saldo", and an
            // unmatched key with the same notes gives " saldo".
            binding.pagamento.text = lista_cau_pag.firstOrNull {
                it.chiave.trim() == edit.input.pagamento?.trim()
            }?.valore ?: ""
            if (edit.input.notePagamento.isNullOrBlank().not()) {
                binding.pagamento.text = "${binding.pagamento.text} ${edit.input.notePagamento}"
            }

            binding.esitoLayout.visibility =
                if (App.instance.appConfig.esitoIntervento.orFalse()) View.VISIBLE else View.GONE

            // Outcome text uses the same trimmed-key lookup and the same note-appending rule as
            // payment.
            binding.esito.text = lista_esito.firstOrNull {
                it.chiave.trim() == edit.input.esitoIntervento?.trim()
            }?.valore ?: ""
            if (edit.input.noteEsito.isNullOrBlank().not()) {
                binding.esito.text = "${binding.esito.text} ${edit.input.noteEsito}"
            }


            // A null SVG leaves whatever signature was drawn before; getFromString throws
            // SVGParseException on malformed SVG text.
            edit.svg?.let {
                val svg = SVG.getFromString(it)
                binding.firma.setSVG(svg)
            }

            binding.noteInterventoLayout.visibility =
                if (App.instance.appConfig.noteIntervento.orFalse()) View.VISIBLE else View.GONE

            // The notes text is set even when config hides its layout.
            binding.noteIntervento.text = edit.input.noteIntervento

            // When the item is done on behalf of a company, the header shows that company's text
            // and logo. Otherwise it shows the configured print header, and the logo view is left
            // as it was.
            val perContoDi = edit.data.perContoDi()
            if (perContoDi != null) {
                binding.aziendaIndirizzo.text =
                    Html.fromHtml(
                        perContoDi.pitextin?.replace("\\n", "<br>") ?: "",
                        Html.FROM_HTML_MODE_COMPACT
                    )

                logo(perContoDi)?.let { photoFile ->
                    val bo = BitmapFactory.decodeFile(photoFile.absolutePath)
                    binding.imageLogo.setImageBitmap(bo)
                }
            } else {
                binding.aziendaIndirizzo.text =
                    Html.fromHtml(
                        App.instance.appConfig.intestazioneStampa ?: "",
                        Html.FROM_HTML_MODE_COMPACT
                    )
            }

        }

    }
}
