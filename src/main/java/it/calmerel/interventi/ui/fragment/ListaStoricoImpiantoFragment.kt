/*
 * Shows a plant's history entries for args.codimp, newest first by dataRapportino, in a list with
 * the scan button and search field hidden. setupUI requests the history only when the view model
 * holds no data yet; otherwise it shows the stored list at once. setupCreate observes the same
 * result, toggling the loading dialog, reporting errors and filling the list by status. Tapping an
 * entry with details opens a generic key/value list.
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
import it.calmerel.interventi.data.ChiamateViewModel
import it.calmerel.interventi.data.KeyValueItem
import it.calmerel.interventi.data.Resource
import it.calmerel.interventi.data.Status
import it.calmerel.interventi.data.StoricoDataViewModel
import it.calmerel.interventi.databinding.ListaBinding
import it.calmerel.interventi.models.StoImpOut
import it.calmerel.interventi.ui.adapter.StoricoImpiantoAdapter

@AndroidEntryPoint(BaseFragment::class)
class ListaStoricoImpiantoFragment: Hilt_ListaStoricoImpiantoFragment() {
    private var _binding: ListaBinding? = null
    val model by viewModels<ChiamateViewModel>()
    val args by navArgs<ListaStoricoImpiantoFragmentArgs>()
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!

    val modelStorico by viewModels<StoricoDataViewModel>()

    // Opens the detail list only when the entry has at least one detail
    val adapter = StoricoImpiantoAdapter {
        // A null dettaglio skips navigation entirely; otherwise each entry becomes a KeyValueItem
        // so the array can travel as a navigation argument.
        it.dettaglio?.map {
            KeyValueItem(it.key, it.value)
        }?.toTypedArray()?.let {
            if (it.isNotEmpty())
                findNavController().navigate(
                    ListaStoricoImpiantoFragmentDirections.toListagenerica(
                        it
                    )
                )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = ListaBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the view binding so the destroyed view is not kept alive.
        _binding = null
    }

    override fun setupCreate(savedInstanceState: Bundle?) {

        // Null results are ignored, and a SUCCESS with null data shows an empty list.
        modelStorico.storicoImpiantoResult.observe(this) { result: Resource<List<StoImpOut>>? ->
            if (result != null) {
                when (result.status) {
                    Status.SUCCESS -> {
                        // The root hidden in setupUI becomes visible on both success and error.
                        binding.root.visibility = View.VISIBLE
                        myActivity?.loading?.dismiss()
                        adapter.submitList(
                            (result.data ?: emptyList()).sortedByDescending { it.dataRapportino }.toMutableList()
                        )
                    }
                    Status.ERROR -> {
                        binding.root.visibility = View.VISIBLE
                        myActivity?.loading?.dismiss()
                        myActivity?.catchApiException(result.error)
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
        // Kept hidden until a result arrives, so an empty list never shows while loading.
        binding.root.visibility = View.GONE

        binding.list.adapter = adapter
        binding.list.itemAnimator = null
        binding.buttonScan.visibility = View.GONE
        binding.searchLayout.visibility = View.GONE

        // Empty successful data also counts as missing, so a plant with no history is fetched
        // again each time.
        if (modelStorico.storicoImpiantoResult.value?.data.isNullOrEmpty()){
            modelStorico.storicoImpianto(args.codimp)
        } else {
            binding.root.visibility = View.VISIBLE
            adapter.submitList(
                (modelStorico.storicoImpiantoResult.value?.data ?: emptyList()).sortedByDescending { it.dataRapportino }.toMutableList()
            )
        }
    }
}
