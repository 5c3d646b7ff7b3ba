/*
 * Supplies exactly one header row for the voucher article table, inflated from a plain layout
 * without view binding. The only per-bind work is showing or hiding its price column from the app
 * config.
 */
package it.calmerel.interventi.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import it.calmerel.interventi.App
import it.calmerel.interventi.R

class BuonoArticoloHeaderAdapter : RecyclerView.Adapter<BuonoArticoloHeaderAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.buono_layout_stampa_riga_articolo_header, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The price cell is hidden unless prezzi_visibili is exactly true, the same rule
        // BuonoArticoloAdapter applies to each row. The safe call skips the step when no view with
        // that id exists.
        holder.itemView.findViewById<View>(R.id.prezzoCell)?.visibility =
            if (App.instance.appConfig.prezzi_visibili == true) View.VISIBLE else View.GONE
    }

    /**
     * The count is fixed at one, so this adapter has no data list.
     */
    override fun getItemCount(): Int = 1

    class ViewHolder(ItemView: View) : RecyclerView.ViewHolder(ItemView)
}
