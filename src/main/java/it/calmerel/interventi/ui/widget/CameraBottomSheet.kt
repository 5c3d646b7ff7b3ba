/*
 * Shows a bottom sheet that takes a code from the camera scanner or from the text field and sends
 * it through result. In free mode the code goes straight to action. Otherwise a code that differs
 * from onlyThisCode is rejected, and any other code is looked up with the view model's byImpianto.
 * The observer set in onCreateView receives that lookup: on a match it passes the first match's
 * codiceImpianto to action and closes the sheet, and on no match or an error it shows a message
 * and restarts the preview. codeScanner is lateinit and only assigned in setupUI, so onResume,
 * result and the observer need setupUI to have run first.
 */
package it.calmerel.interventi.ui.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.budiyev.android.codescanner.AutoFocusMode
import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.DecodeCallback
import com.budiyev.android.codescanner.ErrorCallback
import com.budiyev.android.codescanner.ScanMode
import it.calmerel.interventi.R
import it.calmerel.interventi.data.ChiamateViewModel
import it.calmerel.interventi.data.Status
import it.calmerel.interventi.databinding.CameraBinding

class CameraBottomSheet (private val onlyThisCode: String? = null,
                         private val free: Boolean = false, private val action: (String) -> Unit
                         ) : BottomSheetBase(){
    /** For the system, which re-creates the sheet only to close it (see BottomSheetBase). */
    constructor() : this(action = {})

    private lateinit var codeScanner: CodeScanner
    private lateinit var binding: CameraBinding
    val model: ChiamateViewModel by viewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = CameraBinding.inflate(inflater, container, false)
        model.byImpiantoResult.observe(this, Observer {
            // A null value carries no status, so nothing is done.
            it ?: return@Observer
            when (it.status) {
                Status.SUCCESS -> {
                    myActivity?.loading?.dismiss()
                    if (it.data == null || it.data.isEmpty()) {
                        myActivity?.toast(getString(R.string.barcode_impianto_non_trovato))
                        // A SINGLE-mode scan stops the preview after one decode, so it is
                        // restarted here to allow another try.
                        if(!codeScanner.isPreviewActive)
                        codeScanner.startPreview()
                    } else {
                        // Only the first match is used; the others are ignored.
                        action(it.data[0].codiceImpianto())
                        dismiss()
                    }
                }
                Status.ERROR -> {
                    myActivity?.loading?.dismiss()
                    myActivity?.catchApiException(it.error)
                    if(!codeScanner.isPreviewActive)
                    codeScanner.startPreview()
                }
                Status.LOADING ->
                    myActivity?.loading?.show()
                else -> {}
            }

        })
        return binding.root
    }

    override fun setupUI(view: View, savedInstanceState: Bundle?) {
        binding.confirmButton.setOnClickListener {
            val text = binding.codeInput.text.toString().trim()
            // Blank or whitespace-only input is ignored.
            if(text.isNotEmpty()) result(text)
        }

        codeScanner = CodeScanner(requireActivity(), binding.scannerView).apply {
            camera = CodeScanner.CAMERA_BACK // or CAMERA_FRONT
            formats = CodeScanner.ALL_FORMATS // list of type BarcodeFormat
            autoFocusMode = AutoFocusMode.SAFE
            scanMode = ScanMode.SINGLE
            isAutoFocusEnabled = true
            isFlashEnabled = false
            decodeCallback = DecodeCallback {
                // The decode callback does not run on the UI thread, and result touches views and
                // shows toasts.
                activity?.runOnUiThread {
                   result(it.text)
                }
            }
            errorCallback = ErrorCallback { // or ErrorCallback.SUPPRESS
                activity?.runOnUiThread {
                    myActivity?.toast("Camera initialization error: ${it.message}")
                }
            }
        }
    }

    fun result(text: String){
        hideKeyboard()
        if(free){
            action(text)
            dismiss()
            return
        }

        // For example, with onlyThisCode "A1", a scanned "B2" shows the error and makes no lookup.
        if(onlyThisCode != null && onlyThisCode != text){
            myActivity?.toast(getString(R.string.barcode_errato))
            if(!codeScanner.isPreviewActive)
                codeScanner.startPreview()
            return
        }
        // The answer arrives through the byImpiantoResult observer.
        model.byImpianto(text)
    }

    override fun onResume() {
        super.onResume()
        codeScanner.startPreview()
    }

    override fun onPause() {
        // This frees the camera while the sheet is paused, and onResume starts the preview again.
        codeScanner.releaseResources()
        super.onPause()
    }

}
