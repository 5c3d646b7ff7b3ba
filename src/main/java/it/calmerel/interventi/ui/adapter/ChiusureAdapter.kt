/*
 * Lists Chiusure entries as labels showing their descrizione text, and reports a tapped entry with
 * its adapter position to editAction. areItemsTheSame uses reference identity while
 * areContentsTheSame uses equals. DiffUtil therefore matches only the same object instances across
 * submitted lists, and an equal copy counts as a new item.
 */
package it.calmerel.interventi.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import it.calmerel.interventi.data.descrizione
import it.calmerel.interventi.databinding.ItemCodiceChiusuraBinding
import it.calmerel.interventi.models.Chiusure

class ChiusureAdapter(private val editAction: (Chiusure, pos: Int) -> Unit) : ListAdapter<Chiusure, ChiusureAdapter.ViewHolder>(object : DiffUtil.ItemCallback<Chiusure>() {
    override fun areItemsTheSame(oldItem: Chiusure, newItem: Chiusure): Boolean {
        return oldItem===newItem
    }
    override fun areContentsTheSame(oldItem: Chiusure, newItem: Chiusure): Boolean {
        return oldItem == newItem
    }
}){
    inner class ViewHolder(private val binding: ItemCodiceChiusuraBinding) : RecyclerView.ViewHolder(binding.root) {
        var currentItem: Chiusure? = null
        init {
            // Only the codChiusura view is clickable, not the whole row.
            binding.codChiusura.setOnClickListener {
                currentItem?.let {
                    // adapterPosition is read at click time. It can be RecyclerView.NO_POSITION
                    // (-1) while the holder is being removed or a layout is pending, and the
                    // callback receives that value unchanged.
                    editAction(it, adapterPosition)
                }
            }
        }
        fun bind(item: Chiusure) {
            // The item is stored before the text is set, so the listener always reports the entry
            // currently displayed.
            currentItem = item
            binding.codChiusura.text = item.descrizione()
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemCodiceChiusuraBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val currentItem = getItem(position)
        holder.bind(currentItem)
    }
}
