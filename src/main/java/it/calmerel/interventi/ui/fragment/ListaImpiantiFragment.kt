/*
 * Searches a list through modelImpianti and shows the results in an ImpiantiAdapter. The search
 * button, or a scanned code, calls impianti with the code and address fields. The impiantiResult
 * LiveData then drives the loading dialog, the list contents and error reporting. Item actions
 * navigate to history screens, keyed by the item's codimp. The view binding exists only between
 * onCreateView and onDestroyView.
 */
package it.calmerel.interventi.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import dagger.hilt.android.AndroidEntryPoint
import it.calmerel.interventi.App
import it.calmerel.interventi.data.AppAction
import it.calmerel.interventi.data.ChiamateViewModel
import it.calmerel.interventi.data.ImpiantiViewModel
import it.calmerel.interventi.data.Status
import it.calmerel.interventi.databinding.ListaImpiantiBinding
import it.calmerel.interventi.ui.adapter.ImpiantiAdapter
import it.calmerel.interventi.ui.widget.CameraBottomSheet
import it.calmerel.interventi.util.orFalse

@AndroidEntryPoint(BaseFragment::class)
class ListaImpiantiFragment : Hilt_ListaImpiantiFragment() {
    val model: ChiamateViewModel by viewModels()
    val args: ListaStoricoImpiantoFragmentArgs by navArgs()
    val modelImpianti: ImpiantiViewModel by viewModels()

    private var _binding: ListaImpiantiBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so observers and click handlers
     * touching it must run only while the view exists.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = ListaImpiantiBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment holds no references to the destroyed view hierarchy.
        _binding = null
    }

    override fun setupCreate(savedInstanceState: Bundle?) {
        modelImpianti.impiantiResult.observe(this) {
            // Null emissions are ignored, leaving the current list and loading state untouched.
            if (it == null) {
                return@observe
            }
            when (it.status) {
                Status.LOADING -> {
                    myActivity?.loading?.show()
                }

                Status.SUCCESS -> {
                    binding.root.visibility = View.VISIBLE
                    myActivity?.loading?.dismiss()
                    // A null data list becomes an empty list, which clears the adapter. The toast
                    // below then fires for both the null and the empty case.
                    adapter.submitList(it.data.orEmpty().toMutableList())
                    if (it.data.isNullOrEmpty()) {
                        myActivity?.toast("Nessun impianto torvato")
                    }
                }

                Status.ERROR -> {
                    binding.root.visibility = View.VISIBLE
                    myActivity?.loading?.dismiss()
                    myActivity?.catchApiException(it.error)
                }
            }
        }
    }

    /**
     * Built once with the fragment and reused across view recreations. A null codimp is passed on
     * as an empty string, and any other AppAction does nothing.
     */
    val adapter = ImpiantiAdapter { item, action ->
        when (action) {
            AppAction.STORICO_INTERVENTI -> {
                findNavController().navigate(
                    ListaImpiantiFragmentDirections.actionListaImpiantiFragmentToListaStoricoInterventiFragment(
                        item.codimp.orEmpty()
                    )
                )
            }

            AppAction.STORICO_IMPIANTO -> {
                findNavController().navigate(
                    ListaImpiantiFragmentDirections.actionListaImpiantiFragmentToListaStoricoImpiantoFragment(
                        item.codimp.orEmpty()
                    )
                )
            }

            else -> {}
        }
    }

    override fun setupUI(savedInstanceState: Bundle?) {
        binding.list.adapter = adapter
        // With no item animator, list updates from submitList appear without change animations.
        binding.list.itemAnimator = null
        binding.buttonScan.visibility = View.VISIBLE
        binding.searchLayout.visibility = View.VISIBLE
        binding.buttonCerca.setOnClickListener {
            hideKeyboard()
            modelImpianti.impianti(
                binding.searchCodiceImpianto.text.toString().trim(),
                binding.searchIndirizzo.text.toString().trim()
            )
        }
        binding.buttonScan.setOnClickListener {
            openScan()
        }
        // Replaces the VISIBLE set above: the scan button is shown only when abilitaBarcode is
        // true, and a null flag counts as false.
        binding.buttonScan.visibility =
            if (App.instance.appConfig.abilitaBarcode.orFalse()) View.VISIBLE else View.GONE
    }

    /**
     * Opens the scanner only when missingPermissions() is empty; otherwise it requests exactly the
     * missing permissions.
     */
    fun openScan() {
        val needPermissions = missingPermissions()
        if (needPermissions.isEmpty()) {
            // Fills the code search with the scanned value and starts the search
            CameraBottomSheet(free = true, action = {
                if (it.isNotBlank()) {
                    // Clears the address so the triggered search filters on the scanned code
                    // alone. Blank scans never reach this point.
                    binding.searchIndirizzo.setText("")
                    binding.searchCodiceImpianto.setText(it)
                    binding.buttonCerca.performClick()
                }
            }).apply { isCancelable = true }.show(childFragmentManager, "dialog")
        } else if (shouldRationalePermissions()) {
            // This branch launches the same request as the final else.
            requestPermissionCameraLauncher.launch(needPermissions.toTypedArray())
        } else {
            requestPermissionCameraLauncher.launch(needPermissions.toTypedArray())
        }
    }
}
