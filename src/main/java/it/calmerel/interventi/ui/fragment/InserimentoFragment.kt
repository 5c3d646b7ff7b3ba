/*
 * Runs a search in one of three modes, lists the results and, after the user confirms a tapped
 * result, asks the view model to insert a new chiamata for it. The search and insert calls go
 * through ChiamateViewModel, and the fragment reacts to each through the Resource published on the
 * same-named property. setupCreate registers both observers, and setupUI wires the mode radios and
 * the search button. A successful insert navigates to the detail screen.
 */
package it.calmerel.interventi.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import dagger.hilt.android.AndroidEntryPoint
import it.calmerel.interventi.App
import it.calmerel.interventi.data.ChiamateViewModel
import it.calmerel.interventi.data.Resource
import it.calmerel.interventi.data.Status
import it.calmerel.interventi.data.UiDataModel
import it.calmerel.interventi.databinding.InserimentoBinding
import it.calmerel.interventi.models.ChiamateOut
import it.calmerel.interventi.models.OutputRicerca
import it.calmerel.interventi.ui.adapter.OutputRicercaAdapter
import it.calmerel.interventi.util.emptyToNull

@AndroidEntryPoint(BaseFragment::class)
class InserimentoFragment : Hilt_InserimentoFragment() {
    /**
     * Holds the view binding only between onCreateView and onDestroyView; the binding getter
     * throws on any access outside that window.
     */
    private var _binding: InserimentoBinding? = null
    private val binding get() = _binding!!

    val model : ChiamateViewModel by viewModels()

    /**
     * Each tap opens a confirmation dialog, and nothing is sent until OK is pressed. A result with
     * a null codiceImpianto is rejected with a toast, while codiceCommessa is forwarded even when
     * null.
     */
    val adapter = OutputRicercaAdapter{ dati, _ ->
        myActivity?.showMessage(
            "Conferma",
            "Confermi che vuoi inserire una nuova chiamata?",
            "OK",
            button1ClickListener = {
                dati.codiceImpianto?.let {
                    model.apiPoloChiamataInserisciPost(
                        codice_impianto = it,
                        dati.codiceCommessa
                    )
                } ?: myActivity?.toast("Dati senza codice impianto")
            },
            "Annulla",
            button2ClickListener = {}
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = InserimentoBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is not kept alive by the fragment.
        _binding = null
    }

    override fun setupCreate(savedInstanceState: Bundle?) {
        // LOADING shows the activity's loading dialog, and SUCCESS or ERROR dismiss it and make
        // the root visible again.
        model.apiPoloRicercaCommessaImpiantoGet.observe(this) { resource: Resource<List<OutputRicerca>?>? ->
            resource?.let {
                val data = it.data
                when (it.status) {
                    Status.SUCCESS -> {
                        binding.root.visibility = View.VISIBLE
                        myActivity?.loading?.dismiss()
                        // A null payload becomes an empty list, so stale results are cleared. A
                        // fresh mutable copy is passed each time, so the adapter always receives a
                        // new list instance.
                        adapter.submitList(
                            (data ?: listOf()).toMutableList()
                        )
                        if (data.isNullOrEmpty())
                            myActivity?.toast("Nessun dato torvato")
                    }

                    // Error handling is delegated to the activity with the Resource's error.
                    Status.ERROR -> {
                        binding.root.visibility = View.VISIBLE
                        myActivity?.loading?.dismiss()
                        myActivity?.catchApiException(it.error)
                    }

                    Status.LOADING -> {
                        myActivity?.loading?.show()
                    }

                    else -> {}
                }
            }
        }
        model.apiPoloChiamataInserisciPost.observe(this) { resource: Resource<ChiamateOut?>? ->
            resource?.let {
                val data = it.data
                when (it.status) {
                    Status.SUCCESS -> {
                        myActivity?.loading?.dismiss()
                        // A SUCCESS with null data only dismisses the loading dialog and does not
                        // navigate. Otherwise the new chiamata's seriale, with false, becomes the
                        // navigation argument.
                        data?.let { chiamata ->
                            findNavController().navigate(
                                InserimentoFragmentDirections.actionListaToDet(
                                    UiDataModel(chiamata).seriale(),
                                    false
                                )
                            )
                        }
                    }

                    Status.ERROR -> {
                        binding.root.visibility = View.VISIBLE
                        myActivity?.loading?.dismiss()
                        myActivity?.catchApiException(it.error)
                    }

                    Status.LOADING -> {
                        myActivity?.loading?.show()
                    }

                    else -> {}
                }
            }
        }
    }

    override fun setupUI(savedInstanceState: Bundle?) {
        with(binding) {
            // Impostazioni inziali
            list.adapter = adapter
            list.itemAnimator = null
            // The configured value preselects one mode. For example, 2 checks only tipo2. A value
            // outside 1..3 checks none, so updatevisibility changes nothing and the search button
            // sends no request.
            tipo1.isChecked = App.instance.appConfig.abilitaInserimentoChiamate == 1
            tipo2.isChecked = App.instance.appConfig.abilitaInserimentoChiamate == 2
            tipo3.isChecked = App.instance.appConfig.abilitaInserimentoChiamate == 3
            updatevisibility()
            // Every radio change re-applies the field visibility for the newly checked mode.
            tipoGroup.setOnCheckedChangeListener { _, _ ->
                updatevisibility()
            }

            // Sulla base del tipo selezionato cambia il comportamento del tasto
            searchLayout.visibility = View.VISIBLE
            // Exactly one request is made per click, chosen by the first checked mode in the order
            // tipo1, tipo2, tipo3. Each text field is passed through emptyToNull.
            buttonCerca.setOnClickListener {
                hideKeyboard()
                if (tipo1.isChecked)
                    model.apiPoloRicercaCommessaImpiantoGet(
                        tipo = 1,
                        cliSearch = binding.searchCliente.text.toString().emptyToNull(),
                        commSearch = binding.searchCommessa.text.toString().emptyToNull()
                    )
                else if (tipo2.isChecked)
                    // tipo2 searches by impianto and address but still sends tipo = 1, the same
                    // value as the client/commessa search.
                    model.apiPoloRicercaCommessaImpiantoGet(
                        tipo = 1,
                        impiantoSearch = binding.searchCodiceImpianto.text.toString().emptyToNull(),
                        indirizzoSearch = binding.searchIndirizzo.text.toString().emptyToNull()
                    )
                else if (tipo3.isChecked)
                    // tipo3 uses the same two fields as tipo2 and differs only by sending tipo =
                    // 2.
                    model.apiPoloRicercaCommessaImpiantoGet(
                        tipo = 2,
                        impiantoSearch = binding.searchCodiceImpianto.text.toString().emptyToNull(),
                        indirizzoSearch = binding.searchIndirizzo.text.toString().emptyToNull()
                    )
            }
        }
    }

    /**
     * tipo1 shows the client and commessa fields. tipo2 and tipo3 both show the impianto and
     * address fields. With no mode checked, the layouts keep their current visibility.
     */
    fun updatevisibility() {
        with(binding) {
            if(tipo1.isChecked) {
                searchClienteLayout.visibility = View.VISIBLE
                searchCommessaLayout.visibility = View.VISIBLE
                searchCodiceImpiantoLayout.visibility = View.GONE
                searchIndirizzoLayout.visibility = View.GONE
            } else if(tipo2.isChecked || tipo3.isChecked) {
                searchClienteLayout.visibility = View.GONE
                searchCommessaLayout.visibility = View.GONE
                searchCodiceImpiantoLayout.visibility = View.VISIBLE
                searchIndirizzoLayout.visibility = View.VISIBLE
            }
        }
    }
}
