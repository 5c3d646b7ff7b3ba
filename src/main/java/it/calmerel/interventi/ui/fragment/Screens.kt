/*
 * Holds several small screens built on BaseFragment: the server-address form, a generic key/value
 * list, two screens that fill that list from a view model, and the quantity form for the report's
 * articles. Each keeps its view binding only between onCreateView and onDestroyView and does its
 * view work in setupUI, which runs once the view exists. Only AnagraficaFragment starts its
 * request in setupCreate, once per fragment.
 */
package it.calmerel.interventi.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.BundleCompat
import androidx.fragment.app.viewModels
import androidx.hilt.navigation.fragment.hiltNavGraphViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import dagger.hilt.android.AndroidEntryPoint
import it.calmerel.interventi.R
import it.calmerel.interventi.data.AltroDataViewModel
import it.calmerel.interventi.data.AnagraficaDataViewModel
import it.calmerel.interventi.data.ChiamateDataViewModel
import it.calmerel.interventi.data.KeyValueItem
import it.calmerel.interventi.data.SERVER_URL
import it.calmerel.interventi.data.Status
import it.calmerel.interventi.databinding.ConfigBinding
import it.calmerel.interventi.databinding.ListaGenericaBinding
import it.calmerel.interventi.databinding.QtaBinding
import it.calmerel.interventi.ui.adapter.KeyValueAdapter
import it.calmerel.interventi.util.formattedForInputText
import it.calmerel.interventi.util.get
import it.calmerel.interventi.util.toFormattedDouble
import it.calmerel.interventi.util.toFormattedDoubleByProductConfig
import it.calmerel.interventi.util.trim
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

/** The server address the app talks to. */
class ConfigFragment : BaseFragment() {
    private var _binding: ConfigBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it at any other time throws.
     */
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = ConfigBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Released so the fragment holds no views while it waits on the back stack.
        _binding = null
    }

    override fun setupUI(savedInstanceState: Bundle?) {
        viewLifecycleOwner.lifecycleScope.launch {
            // Shows the saved address, or an empty field when none is stored.
            binding.inputServer.setText(dataStore.get(SERVER_URL).firstOrNull().orEmpty())
        }
        binding.buttonSave.setOnClickListener {
            // Spaces around the address are dropped; an empty field saves an empty address.
            val url = binding.inputServer.trim()
            // The screen pops only after the address has been written.
            lifecycleScope.launch {
                dataStore.edit { it[SERVER_URL] = url }
                findNavController().popBackStack()
            }
        }
    }
}

/** Key/value rows: a history entry's details. */
open class ListaGenericaFragment : BaseFragment() {
    private var _binding: ListaGenericaBinding? = null
    protected val binding get() = _binding!!
    /**
     * Created with the fragment, so every new view gets the same adapter, which subclasses fill.
     */
    val adapter = KeyValueAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = ListaGenericaBinding.inflate(inflater, container, false)
        binding.list.adapter = adapter
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Subclasses that override this replace reading from the bundle with their own data.
     */
    override fun setupUI(savedInstanceState: Bundle?) {
        // With no items argument the list stays empty.
        arguments?.let { b -> BundleCompat.getParcelableArray(b, "items", KeyValueItem::class.java) }
            ?.let { items -> adapter.submitList(items.map { it as KeyValueItem }) }
    }
}

/** The item's other data. */
@AndroidEntryPoint(ListaGenericaFragment::class)
class AltroFragment : Hilt_AltroFragment() {
    val model: AltroDataViewModel by viewModels()

    override fun setupUI(savedInstanceState: Bundle?) {
        // The observer is tied to the view's lifecycle, so a rebuilt view gets a fresh observer
        // and no old one stays active.
        model.altri(requireArguments().getString("seriale").orEmpty()).observe(viewLifecycleOwner) { adapter.submitList(it) }
    }
}

/** The customer record of the item's customer. */
@AndroidEntryPoint(ListaGenericaFragment::class)
class AnagraficaFragment : Hilt_AnagraficaFragment() {
    val model: AnagraficaDataViewModel by viewModels()

    override fun setupCreate(savedInstanceState: Bundle?) {
        // Observed from onCreate with the fragment as owner, so it survives view rebuilds, and the
        // request below starts once per fragment.
        model.anagraficaResult.observe(this) {
            when (it?.status) {
                Status.LOADING -> myActivity?.loading?.show()
                Status.SUCCESS -> {
                    myActivity?.loading?.dismiss()
                    adapter.submitList(it.data.orEmpty())
                }
                Status.ERROR -> {
                    myActivity?.loading?.dismiss()
                    myActivity?.catchApiException(it.error)
                    // On error the screen closes after the message, so no empty list is left
                    // behind.
                    findNavController().popBackStack()
                }
                else -> {}
            }
        }
        model.anagrafica(requireArguments().getString("codcli").orEmpty())
    }

    /**
     * Left empty so the base class's bundle reading does not run on this screen.
     */
    override fun setupUI(savedInstanceState: Bundle?) {}
}

/**
 * The quantity of an article: "Inserisci" adds the searched article to the report's new articles,
 * "Elimina" removes that quantity of an installed component. The edit is saved and the list shown
 * again.
 */
@AndroidEntryPoint(BaseFragment::class)
class QtaFragment : Hilt_QtaFragment() {
    private var _binding: QtaBinding? = null
    private val binding get() = _binding!!
    /**
     * Scoped to the det_nav graph, so this screen edits the same view model instance as the other
     * screens of that graph.
     */
    val modelData: ChiamateDataViewModel by hiltNavGraphViewModels(R.id.det_nav)
    val args: QtaFragmentArgs by navArgs()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = QtaBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun setupUI(savedInstanceState: Bundle?) {
        val art = args.art
        binding.codice.text = art.codice()
        binding.descrizione.text = art.nome()
        // A missing available quantity shows as 0 in the hint.
        binding.qtaLayout.hint = "Quantità (disponibile ${art.qta()?.toFormattedDoubleByProductConfig() ?: "0"})"
        // A new article starts at 1, and an installed component starts at the quantity already
        // marked for removal, e.g. an eliminati of 2.0 shows "2,00".
        binding.qta.setText(if (art.nuovo != null) 1.0.formattedForInputText() else art.eliminati.formattedForInputText())
        binding.buttonConferma.setOnClickListener {
            // Unreadable text counts as 0 and fails the check below.
            val qta = binding.qta.trim().toFormattedDouble()
            // Accepted values are above 0 and up to the available quantity; e.g. with 3 available,
            // 3,5 is refused, and with none available every value fails.
            if (qta <= 0.0 || qta > (art.qta() ?: 0.0)) {
                binding.qtaLayout.error = "Quantità non valida"
                return@setOnClickListener
            }
            val input = modelData.edit.input
            // New articles are appended with the chosen quantity; the list is created the first
            // time it is needed.
            art.nuovo?.let { input.compoAdd = (input.compoAdd ?: mutableListOf()).apply { add(it.copy(slqtaper = qta)) } }
            art.componente?.let { c ->
                input.compoDel = (input.compoDel ?: mutableListOf()).apply {
                    // An earlier removal of the same row, matched by cprownum, is replaced, so
                    // each component appears once.
                    removeAll { it.cprownum == c.cprownum }
                    add(c.copy(coqtaart = qta))
                }
            }
            // The edit is saved before popping back to the list.
            modelData.saveChiamataEdit()
            findNavController().popBackStack()
        }
    }
}
