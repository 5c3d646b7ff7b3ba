/*
 * Shows a searchable list of articles for the call being edited, built from two sources: articles
 * newly added in the edit input and the installation's components loaded through modelArt. When
 * the nav-graph-scoped modelData has no components cached yet, setupUI hides the view and requests
 * them, and the observer registered in setupCreate shows the view again, stores the result and
 * refilters, or leaves the screen on error. filterList is the one path that rebuilds the adapter
 * content; it runs after loading, on each search-text change, after a scan and after a local
 * deletion.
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
import androidx.hilt.navigation.fragment.hiltNavGraphViewModels
import androidx.navigation.fragment.findNavController
import dagger.hilt.android.AndroidEntryPoint
import it.calmerel.interventi.App
import it.calmerel.interventi.R
import it.calmerel.interventi.data.ArticoliDataViewModel
import it.calmerel.interventi.data.ChiamateDataViewModel
import it.calmerel.interventi.data.ChiamateViewModel
import it.calmerel.interventi.data.Status
import it.calmerel.interventi.data.UiArt
import it.calmerel.interventi.databinding.ListaBinding
import it.calmerel.interventi.ui.adapter.ArticoloAdapter
import it.calmerel.interventi.ui.widget.CameraBottomSheet
import it.calmerel.interventi.util.orFalse

@AndroidEntryPoint(BaseFragment::class)
class ListaArticoliFragment : Hilt_ListaArticoliFragment() {
    private var _binding: ListaBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * because _binding is null.
     */
    private val binding get() = _binding!!

    val model: ChiamateViewModel by viewModels()
    val modelArt: ArticoliDataViewModel by viewModels()
    /**
     * Scoped to the det_nav graph, so the edit state is shared with the other destinations of that
     * graph and kept while navigating among them.
     */
    val modelData: ChiamateDataViewModel by hiltNavGraphViewModels(R.id.det_nav)

    /**
     * Existing components go to a separate delete screen. Articles added in this edit are only
     * removed from the local input.
     */
    val adapter = ArticoloAdapter {
        if (!it.isNuovo()) {
            findNavController().navigate(ListaArticoliFragmentDirections.goElimina("Elimina", it))
        } else {
            // Newly inserted articles are removed locally after confirmation
            showMessage(
                "Elimina",
                "Vuoi eliminare l'articolo inserito?",
                "Si",
                {
                    // Removal matches the stored nuovo entry. If compoAdd is null nothing is
                    // removed, but the edit is still saved and the list refiltered.
                    modelData.edit.input.compoAdd?.remove(it.nuovo)
                    modelData.saveChiamataEdit()
                    filterList()
                },
                "No"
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
        modelArt.composizioneImpianto.observe(this) { x ->
            x?.run {
                when (status) {
                    Status.SUCCESS -> {
                        binding.root.visibility = View.VISIBLE
                        myActivity?.loading?.dismiss()
                        // Caching the components in modelData makes the null check in setupUI skip
                        // the reload when this screen is shown again.
                        modelData.edit.componenti = data
                        filterList()
                    }
                    Status.ERROR -> {
                        binding.root.visibility = View.VISIBLE
                        myActivity?.loading?.dismiss()
                        myActivity?.catchApiException(error)
                        // On a load error the screen closes instead of showing an empty list.
                        findNavController().popBackStack()
                    }
                    Status.LOADING -> {
                        myActivity?.loading?.show()
                    }
                }
            }
        }
    }

    override fun setupUI(savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)

        // The load is requested only once per edit, using the installation code of the call's
        // data.
        if (modelData.edit.componenti == null) {
            binding.root.visibility = View.GONE
            modelArt.composizioneImpianto(modelData.edit.data.codiceImpianto())
        }

        binding.apply {
            list.adapter = adapter
            list.itemAnimator = null

            searchInput.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    filterList()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun afterTextChanged(s: Editable?) {
                }
            })
            // A null config flag counts as disabled, so the scan button stays hidden.
            buttonScan.visibility = if (App.instance.appConfig.abilitaBarcode.orFalse()) View.VISIBLE else View.GONE
            buttonScan.setOnClickListener {
                openScan()
            }
        }

        filterList()
    }

    // Merges added articles and installation components, then filters them by the search text
    fun filterList() {
        // New articles come first, then components. Each component carries the coqtaart of the
        // compoDel entry with the same cprownum, or null if it has none.
        val add = modelData.edit.input.compoAdd?.map { UiArt(it) } ?: emptyList()
        val imp = modelData.edit.componenti?.map { compo ->
            UiArt(
                null,
                compo,
                modelData.edit.input.compoDel?.firstOrNull { it.cprownum == compo.cprownum }?.coqtaart
            )
        } ?: emptyList()
        val list = arrayListOf<UiArt>().apply {
            addAll(add)
            addAll(imp)
        }
        adapter.submitList(
            list.filter {
                // Case-insensitive substring match on the trimmed query. An empty query matches
                // every item, and " Valv " matches an item whose fields contain "valvola".
                it.searchFields().lowercase().contains(
                    binding.searchInput.text.toString().trim().lowercase()
                )
            }
        )
        // Posted, so the scroll runs after this call returns and after the list has been
        // submitted.
        binding.list.post { binding.list.scrollToPosition(0) }
    }

    fun openScan() {
        // The camera sheet opens only when no permission is missing. Otherwise both remaining
        // branches launch the same permission request.
        val required = missingPermissions()

        if (required.isEmpty()) {
            CameraBottomSheet(
                free = true,
                action = {
                    binding.searchInput.setText(it)
                    filterList()
                }
            ).also {
                it.isCancelable = true
            }.show(childFragmentManager, "dialog")
        } else if (shouldRationalePermissions()) {
            requestPermissionCameraLauncher.launch(required.toTypedArray())
        } else {
            requestPermissionCameraLauncher.launch(required.toTypedArray())
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_aggiungi, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the add item is handled; it opens the article search screen. Any other item returns
        // false.
        if (item.itemId == R.id.menu_id_add) {
            findNavController().navigate(ListaArticoliFragmentDirections.goCerca())
            return true
        }
        return false
    }
}
