/*
 * Draws the buono off screen. It inflates the print layout against the application theme, fills it
 * through BuonoFragment.bindBuono, measures it at a fixed width and draws it onto a white bitmap
 * saved as JPEG. The path comes from the item's fileBuono, so each item has one buono file, and
 * printing again overwrites it. Any exception is logged and gives null instead of a file.
 */
package it.calmerel.interventi.data

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import it.calmerel.interventi.App
import it.calmerel.interventi.databinding.BuonoLayoutStampaBinding
import it.calmerel.interventi.models.Chiusure
import it.calmerel.interventi.ui.fragment.BuonoFragment
import java.io.File
import java.io.FileOutputStream
import timber.log.Timber

/** Draws the buono of a report into a JPEG, the file that is shared and uploaded. */
object PrintUtils {
    private const val WIDTH = 1080

    fun printChiamata(
        edit: EditItem,
        codiciChiusure: List<Chiusure>,
        lista_cau_pag: ArrayList<DomainRoom>,
        lista_esito: ArrayList<DomainRoom>,
    ): File? = try {
        // Wrapping the application in its theme lets the inflated views resolve theme attributes
        // without an Activity.
        val context = ContextThemeWrapper(App.instance, App.instance.applicationInfo.theme)
        val binding = BuonoLayoutStampaBinding.inflate(LayoutInflater.from(context))
        BuonoFragment.bindBuono(binding, edit, codiciChiusure, lista_cau_pag, lista_esito)
        val root = binding.root
        // The width is exact and the height unspecified, so the layout grows as tall as its
        // content needs.
        root.measure(
            View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        root.layout(0, 0, root.measuredWidth, root.measuredHeight)
        // coerceAtLeast(1) keeps createBitmap from receiving a zero height when the layout
        // measures empty, which it would reject.
        val bitmap = Bitmap.createBitmap(WIDTH, root.measuredHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            // Filled white first because JPEG has no alpha, so transparent areas of the layout
            // would otherwise come out black.
            drawColor(Color.WHITE)
            root.draw(this)
        }
        val file = edit.data.fileBuono()
        file.parentFile?.mkdirs()
        // JPEG quality is 90 out of 100. use closes the stream even when compress throws.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        file
    } catch (e: Exception) {
        Timber.e(e)
        null
    }
}
