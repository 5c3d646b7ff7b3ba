/*
 * Shows UiArt articles as cards whose colour and visible quantity sections follow the item's
 * state, and passes a tapped item to the editAction callback. DiffUtil compares items with equals
 * for both identity and contents, so an item whose equals result changes is treated as a different
 * item, not an updated one. onCreateViewHolder inflates the card binding, and onBindViewHolder
 * passes the item at that position to ViewHolder.bind. bind stores the item for the click listener
 * and then fills the views.
 */
package it.calmerel.interventi.ui.adapter

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import it.calmerel.interventi.App
import it.calmerel.interventi.R
import it.calmerel.interventi.data.UiArt
import it.calmerel.interventi.databinding.ItemArticoloBinding
import it.calmerel.interventi.util.formattedForLabel
import it.calmerel.interventi.util.toFormattedDoubleByProductConfig

class ArticoloAdapter(private val editAction: (UiArt) -> Unit) : ListAdapter<UiArt, ArticoloAdapter.ViewHolder>(object : DiffUtil.ItemCallback<UiArt>(){
    override fun areItemsTheSame(oldItem: UiArt, newItem: UiArt): Boolean =  oldItem== newItem
    override fun areContentsTheSame(oldItem: UiArt, newItem: UiArt): Boolean = oldItem == newItem
}){
    inner class ViewHolder(private val binding: ItemArticoloBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Colours are resolved once per holder when it is created and reused on every bind, so
         * binding does no resource lookups.
         */
        val color_nuovo = ColorStateList.valueOf(App.instance.getColor(R.color.correct))
        val color_modificato = ColorStateList.valueOf(App.instance.getColor(R.color.colorSecondary))
        val color_neutro = ColorStateList.valueOf(App.instance.getColor(R.color.white))
        /**
         * Holds the last bound item and is null until the first bind, so a click before binding
         * does nothing.
         */
        var currentItem: UiArt? = null
        init {
            // The listener is set once, not on each bind; it reads currentItem at click time, so a
            // recycled holder reports the item it shows now.
            itemView.setOnClickListener {
                currentItem?.let {
                    editAction(it)
                }
            }
        }
        fun bind(item: UiArt) {
            currentItem = item
            binding.apply {
                codice.text = item.codice()
                descrizione.text = item.nome()
                val lottoMatricola = item.lottoMatricola()
                // Null, empty or whitespace-only values hide the row. Inside apply, the local val
                // shadows the view name, so the view is reached through binding explicitly.
                if (!lottoMatricola.isNullOrBlank()) {
                    binding.lottoMatricola.text = lottoMatricola
                    binding.lottoMatricola.visibility = View.VISIBLE
                } else {
                    binding.lottoMatricola.visibility = View.GONE
                }
                // A null quantity shows an empty string, not the text "null"; qtaEsistente and
                // qtaAdd both show item.qta().
                qtaEsistente.text = item.qta()?.toFormattedDoubleByProductConfig() ?: ""
                qtaAdd.text = item.qta()?.toFormattedDoubleByProductConfig() ?: ""
                qtaDel.text = item.eliminati?.toFormattedDoubleByProductConfig() ?: ""
                //Modifica sulla card vecchia solo visibile
                if (item.cerca){
                    cardLayout.setCardBackgroundColor(color_neutro)
                    qtaEliminatiLayout.visibility = View.GONE
                    qtaAggiuntiLayout.visibility = View.GONE
                    qtaEsistenteLayout.visibility = View.VISIBLE
                }
                //Modifica sulla card nuova
                else if  (item.isNuovo()){
                    cardLayout.setCardBackgroundColor(color_nuovo)
                    qtaEliminatiLayout.visibility = View.GONE
                    qtaAggiuntiLayout.visibility = View.VISIBLE
                    qtaEsistenteLayout.visibility = View.GONE
                }
                //Modifica sulla card vecchia con qualcosa rimosso
                else if (item.hasDeleted()) {
                    cardLayout.setCardBackgroundColor(color_modificato)
                    qtaEliminatiLayout.visibility = View.VISIBLE
                    qtaAggiuntiLayout.visibility = View.GONE
                    qtaEsistenteLayout.visibility = View.VISIBLE
                }
                //Card non modificata quindi bianca
                else {
                    cardLayout.setCardBackgroundColor(color_neutro)
                    qtaEliminatiLayout.visibility = View.GONE
                    qtaAggiuntiLayout.visibility = View.GONE
                    qtaEsistenteLayout.visibility = View.VISIBLE
                }
                // The price row depends only on isNuovo and ignores cerca, so a cerca item that is
                // also new shows a price on a neutral card.
                prezzoLayout.visibility = if (item.isNuovo()) View.VISIBLE else View.GONE
                // When nuovo or liprezzo is null the text is null, which a TextView shows as
                // empty.
                prezzo.text = item.nuovo?.liprezzo?.formattedForLabel()
            }
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false so the view takes layout params from the RecyclerView, which
        // attaches it itself.
        val binding = ItemArticoloBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val currentItem = getItem(position)
        holder.bind(currentItem)
    }
}
