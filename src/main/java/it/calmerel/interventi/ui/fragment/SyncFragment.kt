/*
 * Shows the pending sync queue from ChiamateViewModel in a list and lets the user delete entries
 * through a confirmation dialog, while tracking network connectivity. setupCreate wires three
 * streams: the queue flow feeding the adapter, connection updates written into isNetworkConnected,
 * and the deletion result that drives the loading dialog. On a successful deletion,
 * modelApp.syncData is called. The adapter's delete callback routes each tapped entry to
 * deleteQueue.
 */
package it.calmerel.interventi.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import dagger.hilt.android.AndroidEntryPoint
import it.calmerel.interventi.R
import it.calmerel.interventi.data.AppViewModel
import it.calmerel.interventi.data.ChiamateViewModel
import it.calmerel.interventi.data.CodaRoom
import it.calmerel.interventi.data.Status
import it.calmerel.interventi.databinding.SyncBinding
import it.calmerel.interventi.service.NetworkMonitoring
import it.calmerel.interventi.ui.adapter.SyncAdapter
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import javax.inject.Inject

@AndroidEntryPoint(BaseFragment::class)
class SyncFragment : Hilt_SyncFragment() {
    private var _binding: SyncBinding? = null

    // Valid only between onCreateView and onDestroyView
    private val binding get() = _binding!!

    val model: ChiamateViewModel by viewModels()
    val modelApp: AppViewModel by viewModels()

    @Inject
    lateinit var net: NetworkMonitoring

    /**
     * Starts as true, is seeded from net.isConnected() in setupCreate, then overwritten by every
     * value of connectionStatusUpdate.
     */
    @Volatile
    var isNetworkConnected: Boolean = true

    override fun setupUI(savedInstanceState: Bundle?) {
        with(binding) {
            list.adapter = adapter
            // With no item animator, each submitList update redraws rows without change
            // animations.
            list.itemAnimator = null
        }
    }

    /**
     * Lazy, so setupUI and setupCreate share one adapter instance, whichever touches it first.
     */
    val adapter by lazy {
        SyncAdapter { codaRoom ->
            deleteQueue(codaRoom)
        }
    }

    fun deleteQueue(codaRoom: CodaRoom) {
        // An entry with a timbratura gets a single confirm that deletes only it. Otherwise a
        // second choice passes forzaElimina = true to also delete linked entries.
        if (codaRoom.timbratura != null)
            showMessage(
                "Elimina coda",
                "Sei sicuro?",
                "Si",
                { model.eliminaCoda(codaRoom, forzaElimina = false) },
                getString(R.string.No), stack = true
            )
        else
            showMessage(
                "Elimina coda",
                "Cosa Vuoi eliminare?",
                "Solo questo elemento",
                { model.eliminaCoda(codaRoom, forzaElimina = false) },
                getString(R.string.No),
                secondString = "Questo elemento e tutti quelli a lui collegati",
                secondAction = { model.eliminaCoda(codaRoom, forzaElimina = true) },
                stack = true
            )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = SyncBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this, the binding accessor throws, so view access is limited to the view's
        // lifetime.
        _binding = null
    }

    override fun setupCreate(savedInstanceState: Bundle?) {
        // Collection pauses below STARTED and resumes on return, so the adapter is not fed while
        // the fragment is stopped.
        model.listaCoda().flowWithLifecycle(lifecycle, Lifecycle.State.STARTED).onEach {
            adapter.submitList(it)
        }.launchIn(lifecycleScope)

        isNetworkConnected = net.isConnected() // at startup check if we are connected
        lifecycleScope.launchWhenStarted {
            net.connectionStatusUpdate
                .catch { }
                .collect { isNetworkConnected = it }
        }

        model.eliminaCodaResult.observe(this) {
            // Null results are ignored. LOADING shows the dialog, while SUCCESS and ERROR dismiss
            // it, and other statuses do nothing.
            it?.let { resource ->
                when (resource.status) {
                    Status.SUCCESS -> {
                        myActivity?.loading?.dismiss()
                        modelApp.syncData()
                    }
                    Status.ERROR -> {
                        myActivity?.loading?.dismiss()
                        myActivity?.catchApiException(it.error)
                    }
                    Status.LOADING ->
                        myActivity?.loading?.show()
                    else -> {
                    }
                }
            }
        }
    }
}
