/*
 * Shows the history of interventions for the code passed in the navigation arguments, fetched
 * through StoricoDataViewModel and shown newest first. setupUI hides the layout, wires the list
 * and the filter checkbox, and either starts a search or reuses data the view model already holds.
 * The observer in setupCreate turns each result state into a loading dialog, an error handler call
 * or a sorted list. Tapping a row that has details opens a generic key-value list screen.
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
import it.calmerel.interventi.data.Status
import it.calmerel.interventi.data.StoricoDataViewModel
import it.calmerel.interventi.databinding.ListaBinding
import it.calmerel.interventi.ui.adapter.StoricoInterventiAdapter

@AndroidEntryPoint(BaseFragment::class)
class ListaStoricoInterventiFragment : Hilt_ListaStoricoInterventiFragment() {
    private var _binding: ListaBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so binding access must stay
     * within the view's lifetime.
     */
    private val binding get() = _binding!!

    val model: ChiamateViewModel by viewModels()

    val args: ListaStoricoInterventiFragmentArgs by navArgs()
    val modelStorico: StoricoDataViewModel by viewModels()

    /**
     * Converts the tapped item's details into KeyValueItem entries; when the details are null or
     * empty, no navigation happens.
     */
    val adapter = StoricoInterventiAdapter { selectedItem ->
        val dettagli = selectedItem.dettaglio?.map { dettaglio ->
            KeyValueItem(dettaglio.key, dettaglio.value)
        }?.toTypedArray()

        if (!dettagli.isNullOrEmpty()) {
            findNavController().navigate(
                ListaStoricoInterventiFragmentDirections.toListagenerica(
                    dettagli
                )
            )
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = ListaBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun setupCreate(savedInstanceState: Bundle?) {

        // Any status outside the three handled here, or a null result, leaves the UI unchanged.
        modelStorico.storicoInterventiResult.observe(this) { result ->
            result?.let { response ->
                when (response.status) {
                    Status.SUCCESS -> {
                        // The root stays hidden from setupUI until a success or error arrives, so
                        // the empty layout never shows first.
                        binding.root.visibility = View.VISIBLE
                        myActivity?.loading?.dismiss()

                        // Null data becomes an empty list, which clears the rows; items are sorted
                        // by dataRapportino from newest to oldest.
                        adapter.submitList((response.data ?: emptyList()).sortedByDescending { it.dataRapportino })
                    }
                    Status.ERROR -> {
                        binding.root.visibility = View.VISIBLE
                        myActivity?.loading?.dismiss()
                        myActivity?.catchApiException(response.error)
                    }
                    Status.LOADING -> myActivity?.loading?.show()
                    else -> {}
                }
            }
        }

    }

    override fun setupUI(savedInstanceState: Bundle?) {
        binding.root.visibility = View.GONE
        binding.list.adapter = adapter
        binding.list.itemAnimator = null
        binding.buttonScan.visibility = View.GONE
        binding.searchLayout.visibility = View.VISIBLE
        binding.filterCheck.visibility = View.VISIBLE
        binding.searchInputLayout.visibility = View.GONE
        binding.filterCheckLayout.visibility = View.GONE

        // The checkbox limits the search to the user's own interventions, and every click runs a
        // new query.
        binding.filterCheck.text = "Solo interventi miei"

        binding.filterCheck.setOnClickListener {
            doSearch()
        }

        // A new request is made only when the view model holds no data; otherwise the cached rows
        // are shown at once with the same ordering.
        if (modelStorico.storicoInterventiResult.value?.data.isNullOrEmpty()) {
            doSearch()
        } else {
            binding.root.visibility = View.VISIBLE
            adapter.submitList(
                (modelStorico.storicoInterventiResult.value?.data ?: emptyList())
                    .sortedByDescending { it.dataRapportino }
                    .toMutableList()
            )

        }
    }

    fun doSearch() {
        // Combines codimp from the navigation arguments with the current checkbox state.
        modelStorico.storicoInterventi(args.codimp, binding.filterCheck.isChecked)
    }


}
