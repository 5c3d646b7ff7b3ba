package it.calmerel.interventi.ui.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.github.gcacace.signaturepad.views.SignaturePad

import it.calmerel.interventi.databinding.SignatureBinding

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

/**
 * This is the bottom sheet fragment used for signatures. It uses the SignaturePad library to draw
 * the user's signature and to export it as either a bitmap file or svg formatted string.
 *
 * @param action lambda which will be used to handle the action for confirming the signature.
 */
class SignatureBottomSheet(private val nomeFirma: String?, private val action: (String, String) -> Unit) :
    BottomSheetBase() {

    /** For the system, which re-creates the sheet only to close it (see BottomSheetBase). */
    constructor() : this(null, { _, _ -> })

    private lateinit var binding: SignatureBinding

    /**
     * Method used to setup the layout that the user uses for drawing his signature.
     *
     * @param inflater is the [LayoutInflater] used for inflating the data binding.
     * @param container is the container of the [ViewGroup]
     * @param savedInstanceState is the [Bundle] data that we could use for restoring the view when
     * the fragment is recreated. Currently it is not being used.
     *
     * @return the root view of the [SignatureBinding] for setting up this bottom sheet.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = SignatureBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Method used for the initialization of this bottom sheet. It is dependent on the android life
     * cycle, so it needs to be a fragment that extends from BottomSheetBase.
     */
    override fun setupUI(view: View, savedInstanceState: Bundle?) = with(binding) {
        // Buttons are enabled only while a signature is drawn
        signaturePad.setOnSignedListener(object : SignaturePad.OnSignedListener {
            override fun onStartSigning() {
            }

            override fun onSigned() {
                confirmButton.isEnabled = true
                clearButton.isEnabled = true
            }

            override fun onClear() {
                confirmButton.isEnabled = false
                clearButton.isEnabled = false
            }
        })

        // The pad is empty when the sheet opens, and the listener only reacts to later strokes.
        confirmButton.isEnabled = false
        clearButton.isEnabled = false

        clearButton.setOnClickListener {
            signaturePad.clear()
        }

        tvNomeFirma.setText(nomeFirma.orEmpty())

        confirmButton.setOnClickListener {
            if (signaturePad.isEmpty) {
                dismiss()
                return@setOnClickListener
            }

            // The name is read back from the field, so user edits take precedence over the
            // constructor value.
            val nomeFirma = tvNomeFirma.text.toString().trim()
            val svg = signaturePad.signatureSvg
            action(nomeFirma, svg)
            dismiss()
        }

        hideKeyboard()
    }



    @Throws(IOException::class)
    fun saveBitmapToJPG(bitmap: Bitmap, photo: File) {

        val newBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(newBitmap)
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(bitmap, 0f, 0f, null)

        val stream: OutputStream = FileOutputStream(photo)
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)

        stream.close()
    }
}
