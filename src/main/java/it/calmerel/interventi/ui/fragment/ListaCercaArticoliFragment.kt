/*
 * Lets the user search a warehouse's articles by code, description or serial number and pick one
 * to enter a quantity for it. Typing, switching search type, choosing a warehouse or scanning a
 * barcode all end in loadData, which asks the articles view model for stock balances for the
 * current customer and warehouse. setupCreate observes that result to fill the list and to show or
 * dismiss the loading dialog. The edited call and the selected warehouse live in a view model
 * scoped to the det_nav graph, and the chosen warehouse is also saved to the data store.
 */
package it.calmerel.interventi.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.datastore.preferences.core.edit
import androidx.fragment.app.viewModels
import androidx.hilt.navigation.fragment.hiltNavGraphViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import dagger.hilt.android.AndroidEntryPoint
import it.calmerel.interventi.App
import it.calmerel.interventi.R
import it.calmerel.interventi.data.ArticoliDataViewModel
import it.calmerel.interventi.data.BottomSheetSelectItem
import it.calmerel.interventi.data.ChiamateDataViewModel
import it.calmerel.interventi.data.ChiamateViewModel
import it.calmerel.interventi.data.Status
import it.calmerel.interventi.data.USER_MAGA
import it.calmerel.interventi.data.UiArt
import it.calmerel.interventi.databinding.ArticoloCercaBinding
import it.calmerel.interventi.ui.adapter.ArticoloAdapter
import it.calmerel.interventi.ui.widget.CameraBottomSheet
import it.calmerel.interventi.util.debouncingTextListener
import it.calmerel.interventi.util.orFalse
import it.calmerel.interventi.util.toJson
import kotlinx.coroutines.launch

@AndroidEntryPoint(BaseFragment::class)
class ListaCercaArticoliFragment : Hilt_ListaCercaArticoliFragment() {
    /**
     * Holds the binding only between onCreateView and onDestroyView; reading binding outside that
     * window throws.
     */
    private var _binding: ArticoloCercaBinding?=null
    private val binding get() = _binding!!

    val model: ChiamateViewModel by viewModels()
    val modelArt: ArticoliDataViewModel by viewModels()
    /**
     * Scoped to the det_nav navigation graph, so this instance outlives the fragment and is shared
     * with other fragments of that graph.
     */
    val modelData: ChiamateDataViewModel by hiltNavGraphViewModels(R.id.det_nav)
    /**
     * Tapping an article navigates through goQta, passing the label "Inserisci" and the tapped
     * item.
     */
    val adapter = ArticoloAdapter(
        { item ->
            findNavController().navigate(
                ListaCercaArticoliFragmentDirections.goQta("Inserisci", item)
            )
        }
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = ArticoloCercaBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun setupCreate(savedInstanceState: Bundle?) {
        modelArt.apiPoloSaldiArticoloGet.observe(this) {
            modelArt.composizioneImpianto.value = null // Clears data

            if (it != null) {
                when (it.status) {
                    Status.SUCCESS -> {
                        // Makes the screen visible again after setupUI hid it while components
                        // were missing.
                        binding.root.visibility = View.VISIBLE
                        myActivity?.loading?.dismiss()
                        // Each article is wrapped as a UiArt marked cercato; null data submits an
                        // empty list, which clears earlier results.
                        adapter.submitList(it.data?.map { art ->
                            UiArt(art, cercato = true)
                        } ?: listOf())
                    }
                    Status.ERROR -> {
                        binding.root.visibility = View.VISIBLE
                        myActivity?.loading?.dismiss()
                        myActivity?.catchApiException(it.error)
                    }
                    // Only shows the dialog; the SUCCESS and ERROR branches dismiss it.
                    Status.LOADING -> {
                        myActivity?.loading?.show()
                    }
                    else -> {}
                }
            }
        }
    }

    override fun setupUI(savedInstanceState: Bundle?) {
        // No components loaded yet: hide the UI and load the plant composition
        if (modelData.edit.componenti == null) {
            binding.root.visibility = View.GONE
            modelArt.composizioneImpianto(modelData.edit.data.codiceImpianto())
        }
        binding.list.adapter = adapter
        // Without an item animator, swapped result lists are redrawn without change animations.
        binding.list.itemAnimator = null

        // Searches 1500 ms after the last keystroke instead of on every character.
        // Tied to the view, so a search still waiting when the screen is left is dropped.
        binding.searchInput.debouncingTextListener(viewLifecycleOwner.lifecycle, 1500L) {
            loadData()
        }
        // A null barcode flag counts as false, so the scan button stays hidden.
        binding.buttonScan.visibility =
            if(App.instance.appConfig.abilitaBarcode.orFalse()) View.VISIBLE else View.GONE
        binding.buttonScan.setOnClickListener {
            openScan()
        }
        binding.maga.apply {
            // Shows the trimmed warehouse description, or empty text when no warehouse is set.
            setText(modelData.maga?.mgdesmag?.trim() ?: "")
            setOnClickListener {
                bottomSelectShow(
                    title = getString(R.string.Magazzino),
                    searchble = true,
                    list = modelData.lista_maga.map {
                        BottomSheetSelectItem(
                            it.mgcodmag,
                            title = it.mgdesmag?.trim() ?: ""
                        )
                    },
                ) {index,_->
                    val m = modelData.lista_maga[index]
                    // Saved as JSON under USER_MAGA in a coroutine, while the view model is
                    // updated right away without waiting for the write.
                    lifecycleScope.launch {
                        dataStore.edit {
                            it[USER_MAGA] = m.toJson()
                        }
                    }
                    modelData.maga = m
                    setText(modelData.maga?.mgdesmag?.trim() ?: "")
                    loadData()
                }
            }
        }
        binding.tipoGroup.setOnCheckedChangeListener { _, _ ->
            loadData()
        }

        loadData()
    }

    fun loadData() {
        // Trimmed, so "  vite " is sent as "vite".
        val search = binding.searchInput.text.toString().trim()
        // Only the filter that matches the checked option gets the text, and the other two get
        // null; with tipoDescrizione checked, descrizione="vite" while codlst and codmat are null.
        // With no warehouse selected, an empty code is sent.
        modelArt.apiPoloSaldiArticoloGet(
            modelData.edit.data.codcli(),
            modelData.maga?.mgcodmag ?: "",
            codlst  =   if(binding.tipoCodice.isChecked) search else null,
            descrizione =if(binding.tipoDescrizione.isChecked) search else null,
            codmat  =   if(binding.tipoMatricola.isChecked) search else null
        )
    }

    fun openScan(){
        val notGrantedPermissions = missingPermissions()
        // The camera opens only when every required permission is granted; otherwise the missing
        // ones are requested.
        if (notGrantedPermissions.isEmpty()) {
            // We can open the camera
            CameraBottomSheet(free = true) {
                // The scanned value replaces the search text, and a search runs at once without
                // waiting for the debounce.
                binding.searchInput.setText(it)
                loadData()
            }.apply {
                isCancelable = true
                show(this@ListaCercaArticoliFragment.childFragmentManager, "dialog")
            }
        } else if (shouldRationalePermissions()) {
            requestPermissionCameraLauncher.launch(notGrantedPermissions.toTypedArray())
        } else {
            requestPermissionCameraLauncher.launch(notGrantedPermissions.toTypedArray())
        }
    }

    fun addArt() {}
}
