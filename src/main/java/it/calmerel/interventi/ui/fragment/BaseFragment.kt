/*
 * Gives every screen a base Fragment that turns two lifecycle callbacks into hooks, reaches the
 * hosting BaseActivity for dialogs, loading and the keyboard, and opens a bottom sheet for picks.
 * Subclasses override setupCreate for work done once per fragment and setupUI for work on each new
 * view. The message and picker helpers forward to the activity or to BottomSheetSelect, dropping
 * the parameters marked unused.
 */
package it.calmerel.interventi.ui.fragment

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import it.calmerel.interventi.data.BottomSheetSelectItem
import it.calmerel.interventi.data.InputData
import it.calmerel.interventi.data.getDataStore
import it.calmerel.interventi.ui.BaseActivity
import it.calmerel.interventi.ui.widget.BottomSheetSelect

/**
 * Base of every screen: setupCreate runs once per fragment (observers), setupUI once per view.
 */
open class BaseFragment : Fragment() {

    /**
     * Null when the fragment is detached or its host is another kind of activity, so callers go
     * through ?. and then do nothing.
     */
    val myActivity: BaseActivity? get() = activity as? BaseActivity

    /**
     * Looked up on every read; requireContext throws if the fragment is not attached.
     */
    val dataStore get() = getDataStore(requireContext())

    /** Asks for the camera; the scan starts on the next tap once it is granted. */
    val requestPermissionCameraLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    /**
     * Called from onCreate, after super, before any view exists.
     */
    open fun setupCreate(savedInstanceState: Bundle?) {}

    /**
     * Called from onViewCreated, so it runs again each time the view is rebuilt, e.g. on coming
     * back from another screen.
     */
    open fun setupUI(savedInstanceState: Bundle?) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupUI(savedInstanceState)
    }

    /**
     * Only the camera is checked; the list is empty once it is granted.
     */
    fun missingPermissions(): List<String> = listOf(Manifest.permission.CAMERA).filter {
        ContextCompat.checkSelfPermission(requireContext(), it) != PackageManager.PERMISSION_GRANTED
    }

    /**
     * True when the system advises explaining at least one missing permission; false when none is
     * missing.
     */
    fun shouldRationalePermissions(): Boolean = missingPermissions().any { shouldShowRequestPermissionRationale(it) }

    fun hideKeyboard() {
        myActivity?.hideKeyboard()
    }

    /**
     * A confirmation with up to three buttons: textPositive runs okClick, textNegative runs
     * cancelClick, secondString runs secondAction. stack keeps the buttons one under the other,
     * as the dialog always lays them out.
     */
    fun showMessage(
        title: String?,
        msg: String?,
        textPositive: String?,
        okClick: (() -> Unit)?,
        textNegative: String? = null,
        data: InputData? = null,
        cancelClick: (() -> Unit)? = null,
        secondString: String? = null,
        cancelable: Boolean = true,
        secondAction: (() -> Unit)? = null,
        @Suppress("UNUSED_PARAMETER") stack: Boolean = false,
    ) {
        // The order differs from this method's own: secondAction goes before cancelable, and stack
        // is not passed on.
        myActivity?.showMessage(title, msg, textPositive, okClick, textNegative, data, cancelClick, secondString, secondAction, cancelable)
    }

    /**
     * callOnDismiss becomes cancelable, and no cancel callback is given.
     */
    fun showMessage(
        title: String,
        msg: String,
        positiveButtonText: String,
        positiveButtonCallback: () -> Unit,
        negativeButtonText: String,
        callOnDismiss: Boolean,
    ) = showMessage(title, msg, positiveButtonText, positiveButtonCallback, negativeButtonText, cancelable = callOnDismiss)

    /**
     * A list to pick from. With okClick the rows are checkboxes and the button confirms them;
     * otherwise a tap picks the row and closes the sheet.
     */
    fun bottomSelectShow(
        title: String,
        list: List<BottomSheetSelectItem>,
        searchble: Boolean = false,
        @Suppress("UNUSED_PARAMETER") autoFocus: Boolean = false,
        @Suppress("UNUSED_PARAMETER") closeOnSelect: Boolean = true,
        msg: String? = null,
        okClick: (() -> Unit)? = null,
        @Suppress("UNUSED_PARAMETER") multiSelect: Boolean = okClick != null,
        selected: ((Int, BottomSheetSelectItem) -> Unit)? = null,
    ) {
        // Enabling search also opens the sheet full screen. With okClick, the first button
        // confirms; a chosen row reaches selected with its index in list.
        BottomSheetSelect(
            title = title,
            enableSearch = searchble,
            enableClose = true,
            itemsList = list,
            action = selected,
            description = msg,
            fullsScreen = searchble,
            button1Action = okClick?.let { ok -> View.OnClickListener { ok() } },
        ).show(childFragmentManager, "select")
    }
}
