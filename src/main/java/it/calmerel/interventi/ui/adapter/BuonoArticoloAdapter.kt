/*
 * Renders the article rows of a printable voucher layout from Saldiart records, one row per item,
 * with no click handling. Whether the extra description and the price appear depends on flags read
 * from App.instance.appConfig on each bind, so a config change reaches rows only as they are
 * rebound. DiffUtil uses equals for both item identity and contents.
 */
package it.calmerel.interventi.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import it.calmerel.interventi.App
import it.calmerel.interventi.databinding.BuonoLayoutStampaRigaArticoloBinding
import it.calmerel.interventi.models.Saldiart
import it.calmerel.interventi.util.formattedForLabel
import it.calmerel.interventi.util.toFormattedDoubleByProductConfig

class BuonoArticoloAdapter : ListAdapter<Saldiart, BuonoArticoloAdapter.ViewHolder>(object :
    DiffUtil.ItemCallback<Saldiart>() {
    override fun areItemsTheSame(oldItem: Saldiart, newItem: Saldiart): Boolean =
        oldItem == newItem

    override fun areContentsTheSame(oldItem: Saldiart, newItem: Saldiart): Boolean =
        oldItem == newItem
}) {
    inner class ViewHolder(private val binding: BuonoLayoutStampaRigaArticoloBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(item: Saldiart) {
            binding.apply {
                qta.text = item.slqtaper?.toFormattedDoubleByProductConfig() ?: ""
                // The text is the trimmed ardesart (empty if null), plus desc_sup on a new line
                // only when the flag is exactly true and desc_sup is not blank. For example, "ABC
                // " with desc_sup "X1" gives "ABC\nX1".
                descrizione.text = "${item.ardesart?.trim() ?: ""}${if (App.instance.appConfig.desc_supp_prodotti_visibile == true && !item.desc_sup.isNullOrBlank()) "\n${item.desc_sup}" else ""}"
                prezzo.text = item.liprezzo?.formattedForLabel()
                // The comparison with true treats a null flag as false. The price text is set even
                // when the view is hidden.
                prezzo.visibility =
                    if (App.instance.appConfig.prezzi_visibili == true) View.VISIBLE else View.GONE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = BuonoLayoutStampaRigaArticoloBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val currentItem = getItem(position)
        holder.bind(currentItem)
    }
}
