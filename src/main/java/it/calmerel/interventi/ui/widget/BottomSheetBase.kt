/*
 * Base for bottom sheet dialog fragments. It applies the sheet style and closes itself when the
 * system re-creates it from saved state. After the first layout pass it expands the sheet, sets
 * its peek height to 0, optionally stretches it to full height, and makes collapsing or hiding
 * close the dialog. Subclasses fill in their content in setupUI, and can use hideKeyboard and a
 * typed activity accessor.
 */
package it.calmerel.interventi.ui.widget

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import dagger.hilt.android.AndroidEntryPoint
import it.calmerel.interventi.R
import it.calmerel.interventi.ui.BaseActivity

@AndroidEntryPoint(BottomSheetDialogFragment::class)
abstract class BottomSheetBase(val fullScreen: Boolean = false) : Hilt_BottomSheetBase() {
    /**
     * Called at the end of onViewCreated, after the layout listener is registered, so the sheet
     * expansion runs on a layout pass after the subclass has built its views.
     */
    abstract fun setupUI(view: View, savedInstanceState: Bundle?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.BottomMessage)
        // Re-created by the system after a configuration change or process restore: the items and
        // callbacks given to the constructor are lost, so the sheet closes.
        if (savedInstanceState != null) dismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The sheet container only exists once the dialog lays out, so the setup waits for a
        // global layout. The listener removes itself only when dialog is non-null, so the setup
        // runs once; with no dialog it retries on the next layout.
        view.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                (dialog as BottomSheetDialog?)?.let { dialog ->
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val bottomSheet: FrameLayout? =
                        dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet)
                                as FrameLayout?
                    bottomSheet?.let {
                        val behavior = BottomSheetBehavior.from(bottomSheet)
                        behavior.state = BottomSheetBehavior.STATE_EXPANDED
                        // With a peek height of 0 a collapsed sheet would show nothing, which is
                        // why the callback below turns STATE_COLLAPSED into STATE_HIDDEN.
                        behavior.setPeekHeight(0)
                        if (fullScreen) {
                            // The container's height becomes MATCH_PARENT so it fills the dialog
                            // instead of wrapping its content.
                            val params: ViewGroup.LayoutParams = bottomSheet.getLayoutParams()
                            params.height = ViewGroup.LayoutParams.MATCH_PARENT
                            bottomSheet.setLayoutParams(params)
                        }
                        // Collapsing the sheet hides it, hiding it closes the dialog
                        val bottomCallback = object : BottomSheetBehavior.BottomSheetCallback() {
                            override fun onStateChanged(sheet: View, newState: Int) {
                                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                                    behavior.state = BottomSheetBehavior.STATE_HIDDEN
                                } else if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                                    this@BottomSheetBase.dismiss()
                                }
                            }

                            override fun onSlide(sheet: View, slideOffset: Float) {
                            }
                        }
                        behavior.addBottomSheetCallback(bottomCallback)
                    }
                }
            }
        })
        setupUI(view, savedInstanceState)
    }

    /**
     * Hides the keyboard first through the content view's window token, then through the focused
     * view's token if there is one. Any exception is swallowed; when the fragment is detached, the
     * cast of a null service throws and the method does nothing.
     */
    fun hideKeyboard() {
        try {
            val imm: InputMethodManager = activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow((activity?.findViewById<View>(android.R.id.content))?.getWindowToken(), 0)

            if (activity?.getCurrentFocus() != null) {
                val imm: InputMethodManager = activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(activity?.getCurrentFocus()!!.getWindowToken(), 0)
            }
        } catch (e: Exception) {
        }

    }

    /**
     * The property forwards to the open getMyActivity so subclasses can override it. JvmName keeps
     * its getter from clashing on the JVM with the function of the same name.
     */
    @get:JvmName("myActivity")
    val myActivity: BaseActivity? get() = getMyActivity()

    open fun getMyActivity(): BaseActivity?{
        // Returns null when detached; an activity that is not a BaseActivity makes the cast throw.
        return activity as BaseActivity?
    }
}
