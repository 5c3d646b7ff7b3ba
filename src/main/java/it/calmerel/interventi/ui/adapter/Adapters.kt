/*
 * Builds every RecyclerView list of the app from one generic adapter. Each subclass passes a
 * view-binding inflater and a lambda that fills the bound row from its item, and callers pass in
 * lambdas that the rows call on taps. Lists are replaced through submitList, and DiffUtil compares
 * old and new items by equality alone.
 */
package it.calmerel.interventi.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import it.calmerel.interventi.App
import it.calmerel.interventi.data.AppAction
import it.calmerel.interventi.data.CodaCosa
import it.calmerel.interventi.data.CodaRoom
import it.calmerel.interventi.data.KeyValueItem
import it.calmerel.interventi.databinding.ItemBuonoRigaBinding
import it.calmerel.interventi.databinding.ItemImpiantoBinding
import it.calmerel.interventi.databinding.ItemKeyValueBinding
import it.calmerel.interventi.databinding.ItemRicercaBinding
import it.calmerel.interventi.databinding.ItemStoricoBinding
import it.calmerel.interventi.databinding.ItemSyncBinding
import it.calmerel.interventi.models.Impianto
import it.calmerel.interventi.models.OutputRicerca
import it.calmerel.interventi.models.StoImpOut
import it.calmerel.interventi.util.underline

/** A list of rows of one layout; bind fills a row from its item. */
open class BindingAdapter<T : Any, B : ViewBinding>(
    private val inflate: (LayoutInflater, ViewGroup, Boolean) -> B,
    private val bind: B.(T) -> Unit,
) : ListAdapter<T, BindingAdapter.Holder<B>>(object : DiffUtil.ItemCallback<T>() {
    /**
     * Identity and content are both plain equality, so for data classes a changed field shows as
     * one row removed and another added rather than as an update in place.
     */
    override fun areItemsTheSame(oldItem: T, newItem: T) = oldItem == newItem

    @android.annotation.SuppressLint("DiffUtilEquals")
    override fun areContentsTheSame(oldItem: T, newItem: T) = oldItem == newItem
}) {
    class Holder<B : ViewBinding>(val binding: B) : RecyclerView.ViewHolder(binding.root)

    // attachToParent is false because the RecyclerView adds the row itself.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(inflate(LayoutInflater.from(parent.context), parent, false))

    // bind runs with the row's binding as receiver, so the subclass lambdas reach the views
    // directly by their names.
    override fun onBindViewHolder(holder: Holder<B>, position: Int) = holder.binding.bind(getItem(position))
}

/**
 * Formats a date with the app-wide formatter; a null date gives an empty string, so the label is
 * cleared.
 */
private fun data(d: java.time.LocalDateTime?) = d?.let { App.instance.formatterDate.format(it) }.orEmpty()

/** The closure-code descriptions of the buono, two to a row by the grid of the layout. */
class BuonoRigaAdapter : BindingAdapter<String, ItemBuonoRigaBinding>(ItemBuonoRigaBinding::inflate, { testo.text = it })

/**
 * A null value shows as an empty field next to its key.
 */
class KeyValueAdapter : BindingAdapter<KeyValueItem, ItemKeyValueBinding>(ItemKeyValueBinding::inflate, {
    key.text = it.key
    value.text = it.value.orEmpty()
})

class ImpiantiAdapter(action: (Impianto, AppAction) -> Unit) :
    BindingAdapter<Impianto, ItemImpiantoBinding>(ItemImpiantoBinding::inflate, { item ->
        codice.text = item.codimp.orEmpty()
        // Only the non-null values of customer and address are kept, so a missing one leaves no
        // empty line; e.g. cliente "A" with a null indirizzo gives just "A".
        indirizzo.text = listOfNotNull(item.cliente, item.indirizzo).joinToString("\n")
        // The underline flag is ORed into paintFlags, so setting it again on a recycled row
        // changes nothing.
        storicoInterventi.underline()
        storicoImpianto.underline()
        // Listeners are set again on every bind, so a recycled row calls back with its current
        // item and not the one it showed before.
        storicoInterventi.setOnClickListener { action(item, AppAction.STORICO_INTERVENTI) }
        storicoImpianto.setOnClickListener { action(item, AppAction.STORICO_IMPIANTO) }
    })

class OutputRicercaAdapter(action: (OutputRicerca, Int) -> Unit) :
    BindingAdapter<OutputRicerca, ItemRicercaBinding>(ItemRicercaBinding::inflate, { item ->
        titolo.text = listOfNotNull(item.codiceImpianto, item.cliente).joinToString(" - ")
        dettaglio.text = listOfNotNull(item.indirizzo, item.descrizioneCommessa).joinToString("\n")
        // The second argument passed to action is always 0.
        root.setOnClickListener { action(item, 0) }
    })

class StoricoImpiantoAdapter(action: (StoImpOut) -> Unit) :
    BindingAdapter<StoImpOut, ItemStoricoBinding>(ItemStoricoBinding::inflate, { item ->
        data.text = data(item.dataRapportino)
        descrizione.text = item.descrizione.orEmpty()
        root.setOnClickListener { action(item) }
    })

/**
 * Both history lists share one adapter and one row layout.
 */
typealias StoricoInterventiAdapter = StoricoImpiantoAdapter

/** The queued actions: which item, what, and the server's refusal if any. */
class SyncAdapter(action: (CodaRoom) -> Unit) :
    BindingAdapter<CodaRoom, ItemSyncBinding>(ItemSyncBinding::inflate, { item ->
        titolo.text = if (item.timbratura != null) "Timbratura ${item.timbratura?.commessa.orEmpty()}" else item.link
        /**
         * The when has no else branch, so a new CodaCosa value will not build until it gets a
         * label here.
         */
        cosa.text = when (item.cosa) {
            CodaCosa.CHIAMATA_ACCETTA -> "Accetta chiamata"
            CodaCosa.CHIAMATA_RIFIUTA -> "Rifiuta chiamata"
            CodaCosa.CHIAMATA_CHIUDI -> "Chiudi chiamata"
            CodaCosa.UPLOAD_BUONO -> "Invio buono"
            CodaCosa.MANUTENZIONE_ACCETTA -> "Accetta manutenzione"
            CodaCosa.MANUTENZIONE_CHIUDI -> "Chiudi manutenzione"
            CodaCosa.TIMBRATURA_CHIUDI -> "Chiudi timbratura"
        }
        errore.text = item.server_error.orEmpty()
        /**
         * A blank error hides the label, so only refused items take space for it.
         */
        errore.visibility = if (item.server_error.isNullOrBlank()) android.view.View.GONE else android.view.View.VISIBLE
        /**
         * The button only hands the item back; removing it from the queue is left to the caller.
         */
        buttonDelete.setOnClickListener { action(item) }
    })
