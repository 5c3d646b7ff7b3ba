/*
 * Shows a home screen with per-status counts of calls and maintenance jobs, shows or hides its
 * buttons according to the app configuration flags, and opens the list, sync, scan, time sheet and
 * history screens. Each flow is collected only while the fragment is at least STARTED, and every
 * collector writes straight into the view binding. The pending-queue flow sets the sync button's
 * visibility, and logout later reads that visibility to refuse logging out while data is
 * unsynchronised. On Android 13 and later, the notification permission is requested when the UI is
 * set up.
 */
package it.calmerel.interventi.ui.fragment

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import dagger.hilt.android.AndroidEntryPoint
import it.calmerel.interventi.App
import it.calmerel.interventi.R
import it.calmerel.interventi.data.AppViewModel
import it.calmerel.interventi.data.ChiamateViewModel
import it.calmerel.interventi.data.ItemStatus
import it.calmerel.interventi.data.NavFilter
import it.calmerel.interventi.data.UiDataModel
import it.calmerel.interventi.databinding.HomeBinding
import it.calmerel.interventi.ui.widget.CameraBottomSheet
import it.calmerel.interventi.util.messaggio
import it.calmerel.interventi.util.orFalse
import it.calmerel.interventi.util.readTimbraturaOut
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

@AndroidEntryPoint(BaseFragment::class)
class HomeFragment : Hilt_HomeFragment() {
    /**
     * Both view models come from viewModels(), so they are scoped to this fragment instance.
     */
    val modelApp: AppViewModel by viewModels()
    val model: ChiamateViewModel by viewModels()
    private var _binding: HomeBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView, because _binding is null outside that
     * window and the !! would throw.
     */
    private val binding: HomeBinding get() = _binding!!
    private var looper: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager attaches the returned root view
        // itself.
        _binding = HomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Released so the fragment does not keep the destroyed view hierarchy alive.
        _binding = null
    }

    override fun setupCreate(savedInstanceState: Bundle?) {
        // The sync button is visible only while the queue list is non-empty, and logout() uses
        // that visibility to decide whether to block.
        model.listaCoda()
            .flowWithLifecycle(lifecycle, Lifecycle.State.STARTED)
            .onEach { list ->
                binding.buttonSync.isVisible = list.isNotEmpty()
            }
            .launchIn(lifecycleScope)

        // The collector is registered only when the config flag passes orFalse(), so with the
        // feature off the counters are never written.
        if (App.instance.appConfig.abilitaChiamate.orFalse()) {
            model.listaChiamate()
                .flowWithLifecycle(lifecycle, Lifecycle.State.STARTED)
                .onEach { list ->
                    var daFare = 0
                    var fatte = 0
                    var daAccettare = 0
                    // Each item is wrapped in UiDataModel to get its status; ACCETTATA counts as
                    // to-do, and statuses outside the three cases are skipped. For example,
                    // statuses [ACCETTATA, ACCETTATA, DA_ACCETTARE, CHIUSO, other] give 1 to
                    // accept, 2 to do and 1 done, so the three counts can add up to less than the
                    // list size.
                    for (item in list) {
                        when (UiDataModel(item).stato()) {
                            ItemStatus.ACCETTATA -> daFare++
                            ItemStatus.DA_ACCETTARE -> daAccettare++
                            ItemStatus.CHIUSO -> fatte++
                            else -> {}
                        }
                    }
                    binding.countChiamateDaAccettare.text = "$daAccettare"
                    binding.countChiamateDaFare.text = "$daFare"
                    binding.countChiamateFatte.text = "$fatte"
                }
                .launchIn(lifecycleScope)
        }
        if (App.instance.appConfig.abilitaManutenzioni.orFalse()) {
            model.listaManutenzioni()
                .flowWithLifecycle(lifecycle, Lifecycle.State.STARTED)
                .onEach { list ->
                    var daFare = 0
                    var fatte = 0
                    var daAccettare = 0
                    for (item in list) {
                        // Maintenance items are passed as the second UiDataModel argument, with
                        // null in the first, and are then counted by the same rules as calls.
                        when (UiDataModel(null, item).stato()) {
                            ItemStatus.ACCETTATA -> daFare++
                            ItemStatus.DA_ACCETTARE -> daAccettare++
                            ItemStatus.CHIUSO -> fatte++
                            else -> {}
                        }
                    }
                    binding.countManutenzioniDaAccettare.text = "$daAccettare"
                    binding.countManutenzioniDaFare.text = "$daFare"
                    binding.countManutenzioniFatte.text = "$fatte"
                }
                .launchIn(lifecycleScope)
        }

        // The time sheet indicator is shown whenever the latest value from readTimbraturaOut is
        // non-null, and hidden when it is null.
        App.instance.readTimbraturaOut()
            .flowWithLifecycle(lifecycle, Lifecycle.State.STARTED)
            .onEach {
                binding.timeSheetWithData.isVisible = it != null
            }
            .launchIn(lifecycleScope)

        looper?.cancel()
    }

    override fun setupUI(savedInstanceState: Bundle?) {
        // Needed for onCreateOptionsMenu to be called, so that the logout entry is available.
        setHasOptionsMenu(true)
        // Each button's visibility mirrors one config flag through orFalse().
        binding.buttonScan.isVisible = App.instance.appConfig.abilitaBarcode.orFalse()
        binding.buttonChiamte.isVisible = App.instance.appConfig.abilitaChiamate.orFalse()
        binding.buttonManutenzioni.isVisible = App.instance.appConfig.abilitaManutenzioni.orFalse()
        binding.buttonTimeSheet.isVisible = App.instance.appConfig.timeSheet.orFalse()
        binding.buttonStorico.isVisible = App.instance.appConfig.ricercaImpianti.orFalse()

        binding.buttonChiamte.setOnClickListener {
            // Both list navigations use the same action and differ only in the title and the
            // NavFilter arguments.
            findNavController().navigate(HomeFragmentDirections.actionHomeToLista(
                getString(R.string.Chiamate),
                NavFilter(true)
            ))
        }
        binding.buttonManutenzioni.setOnClickListener {
            findNavController().navigate(HomeFragmentDirections.actionHomeToLista(
                getString(R.string.Manutenzioni),
                NavFilter(false, true, null)
            ))
        }
        binding.buttonSync.setOnClickListener {
            findNavController().navigate(HomeFragmentDirections.actionHomeToSync())
        }
        binding.buttonScan.setOnClickListener {
            openScan()
        }
        binding.buttonTimeSheet.setOnClickListener {
            // Run in lifecycleScope, so the action is cancelled if the fragment is destroyed.
            lifecycleScope.launch {
                buttonTimeSheetAction(this@HomeFragment)
            }
        }
        binding.buttonStorico.setOnClickListener {
            findNavController().navigate(HomeFragmentDirections.actionHomeFragmentToListaImpiantiFragment())
        }

        // If the token or its tcdescri is null, the user part falls back to an empty string
        // instead of printing "null".
        binding.username.text = getString(R.string.Utente) + ": " + (App.instance.token.value?.tcdescri?.trim() ?:"") + " " +
                getString(R.string.Azienda) + ": " + App.instance.TENANT + " Ver.: 1.20 (20)"

        // Runs every time setupUI runs, so a user who has refused can be asked again on a later
        // visit.
        ensureNotificationsPermission()
    }

    fun openScan() {
        // The camera sheet opens only when no permission is missing; otherwise only the missing
        // permissions are requested.
        val notYetGranted = missingPermissions()
        if (notYetGranted.isEmpty()) {
            // The callback's value is used twice: appended to the list title and passed as the
            // third NavFilter argument.
            val bottomSheetFragment = CameraBottomSheet {
                findNavController().navigate(HomeFragmentDirections.actionHomeToLista(
                    getString(R.string.Impianto) + " " + it,
                    NavFilter(false, false, it)
                ))
            }
            bottomSheetFragment.isCancelable = true
            bottomSheetFragment.show(childFragmentManager, "dialog")
        } else if (shouldRationalePermissions()) {
            requestPermissionCameraLauncher.launch(notYetGranted.toTypedArray())
        } else {
            requestPermissionCameraLauncher.launch(notYetGranted.toTypedArray())
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_home, menu)
    }

    @Deprecated("Deprecated in Java")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns true only for logout, so any other item is passed on to other menu handlers.
        return when(item.itemId) {
            R.id.menu_logout -> {
                logout()
                true
            }
            else -> false
        }
    }

    override fun onResume() {
        super.onResume()
        // Requests a data sync on every resume, including each return from the screens opened
        // here.
        modelApp.syncData()
    }

    fun logout() {
        // While the sync button is visible the queue still holds items, so logout is refused with
        // a message and no confirmation is shown.
        if (binding.buttonSync.isVisible) {
            myActivity?.messaggio("Non puoi fare il logout fino a quando non hai sincronizzato tutti i dati",
                null,
                null,
                false,
                0,
                true
            )
            return;
        }
        showMessage(
            getString(R.string.logout_title),
            getString(R.string.logout_message),
            getString(R.string.Si),
            {
                looper?.cancel()
                // logoutAction runs in a coroutine only after the user confirms with the positive
                // button.
                lifecycleScope.launch {
                    logoutAction(this@HomeFragment)
                }
            },
            getString(R.string.No),
            null,
            null, null,
            true,
        )
    }

    private fun ensureNotificationsPermission(): Boolean {
        // Below API 33, POST_NOTIFICATIONS is not a runtime permission, so there is nothing to
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        val granted = ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) return true
        // When a rationale is due, a non-cancelable dialog explains the request; OK launches the
        // request and Cancel does nothing.
        if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.app_name)
                .setMessage("Abilitare le notifiche per ricevere informazioni sulle assegnazioni")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    notificationsPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
                .setNegativeButton(android.R.string.cancel) { _, _ -> }
                .show()
            return false
        }
        notificationsPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        return false
    }

    /**
     * Created as a property initializer because registerForActivityResult must be called before
     * the fragment is created; the grant result is ignored.
     */
    private val notificationsPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { _ -> }
}
