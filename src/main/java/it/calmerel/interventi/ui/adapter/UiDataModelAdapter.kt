/*
 * Shows a list of UiDataModel items as cards in a RecyclerView, each card with buttons that depend
 * on the item's state and on configuration flags. ListAdapter diffs each submitted list with the
 * item callback below, onCreateViewHolder inflates a card and onBindViewHolder passes the item to
 * ViewHolder.bind, which fills texts and sets visibility. Every button press hands the bound item
 * and an AppAction to the editAction callback given by the owner, and the adapter changes no data
 * itself. Flags come from two places: the appConfig constructor parameter and
 * App.instance.appConfig, which is read once when the adapter is built.
 */
package it.calmerel.interventi.ui.adapter

import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import it.calmerel.interventi.App
import it.calmerel.interventi.R
import it.calmerel.interventi.data.AppAction
import it.calmerel.interventi.data.DataType
import it.calmerel.interventi.data.ItemStatus
import it.calmerel.interventi.data.UiDataModel
import it.calmerel.interventi.databinding.ItemChiamataBinding
import it.calmerel.interventi.models.Conf
import it.calmerel.interventi.util.orFalse
import it.calmerel.interventi.util.underline

class UiDataModelAdapter(
    private val appConfig: Conf,
    private val editAction: (UiDataModel, AppAction) -> Unit
) :
    ListAdapter<UiDataModel, UiDataModelAdapter.ViewHolder>(object: DiffUtil.ItemCallback<UiDataModel>(){
        /**
         * Rows are matched by seriale(), so an item keeping the same seriale is updated in place
         * rather than removed and inserted again.
         */
        override fun areItemsTheSame(oldItem: UiDataModel, newItem: UiDataModel): Boolean {
            return oldItem.seriale() == newItem.seriale()
        }

        /**
         * Relies on UiDataModel's equals, so a row is rebound only when equals reports a
         * difference.
         */
        override fun areContentsTheSame(oldItem: UiDataModel, newItem: UiDataModel): Boolean {
            return oldItem == newItem
        }

    }){

    // These three flags are read from App.instance, not from the appConfig parameter, and only
    // once, so a later change to the global config reaches the cards only after the adapter is
    // rebuilt; a null flag counts as false.
    val visualizzaStoricoImpianto = App.instance.appConfig.storicoImpianto.orFalse()
    val visualizzaStoricoInterventi = App.instance.appConfig.storicoInterventi.orFalse()
    val visualizzaAnagrafica = App.instance.appConfig.anagrafica.orFalse()

    // Listeners are attached once in init and read currentItem when clicked, so a recycled holder
    // always acts on the item it was last bound to.
    inner class ViewHolder(private val binding: ItemChiamataBinding): RecyclerView.ViewHolder(binding.root){
        // Stays null until the first bind, so a click before then does nothing.
        var currentItem: UiDataModel? = null

        init {
            binding.buttonAccetta.setOnClickListener {
                currentItem?.let { editAction(it, AppAction.ACCETTATA)}
            }
            binding.buttonRifiuta.setOnClickListener {
                currentItem?.let { editAction(it, AppAction.RIFUITA)}
            }
            binding.buttonStampa.setOnClickListener {
                currentItem?.let { editAction(it, AppAction.STAMPA)}
            }
            binding.buttonChudi.setOnClickListener {
                currentItem?.let { editAction(it, AppAction.CHIUDI)}
            }
            binding.buttonCall.setOnClickListener {
                currentItem?.let { editAction(it, AppAction.TELEFONO)}
            }
            binding.buttonMap.setOnClickListener {
                currentItem?.let { editAction(it, AppAction.MAPPA)}
            }
            binding.buttonAltro.setOnClickListener {
                currentItem?.let { editAction(it, AppAction.ALTRO)}
            }
            binding.storicoImpianto.setOnClickListener {
                currentItem?.let { editAction(it, AppAction.STORICO_IMPIANTO)}
            }
            binding.storicoInterventi.setOnClickListener {
                currentItem?.let { editAction(it, AppAction.STORICO_INTERVENTI)}
            }
            binding.anagrafica.setOnClickListener {
                currentItem?.let { editAction(it, AppAction.ANAGRAFICA) }
            }
			binding.buttonRilascia.setOnClickListener {
				currentItem?.let { editAction(it,AppAction.RILASCIA) }
			}
        }

        @Suppress("DEPRECATION")
        fun bind(item: UiDataModel){
            currentItem = item

            binding.apply {
                tipologia.text = item.tipologia()
                dataAppuntamento.text = item.dataOra()
                note.text = item.note()
                statoLabel.text = item.statoLabel()

                buttonAccetta.visibility = View.GONE
                buttonRifiuta.visibility = View.GONE
                buttonStampa.visibility = View.GONE
                buttonChudi.visibility = View.GONE
				buttonRilascia.visibility = View.GONE
                // INVISIBLE rather than GONE keeps the button's space, and the row check further
                // down tests for INVISIBLE to tell that both buttons are hidden.
                buttonCall.visibility = if(item.telefono().isNotBlank() && appConfig.abilitaTelefona.orFalse()) View.VISIBLE else View.INVISIBLE
                buttonMap.visibility = if(item.indirizzo().isNotBlank() && appConfig.abilitaNaviga.orFalse()) View.VISIBLE else View.INVISIBLE
                // The whole row is hidden only when all three flags are false.
                storicoAnagraficaLayout.visibility = if(!visualizzaAnagrafica && !visualizzaStoricoImpianto && !visualizzaStoricoInterventi) View.GONE else View.VISIBLE
                storicoImpianto.visibility = if(visualizzaStoricoImpianto) View.VISIBLE else View.GONE
                storicoInterventi.visibility = if(visualizzaStoricoInterventi) View.VISIBLE else View.GONE
                anagrafica.visibility = if(visualizzaAnagrafica) View.VISIBLE else View.GONE
                storicoImpianto.underline()
                storicoInterventi.underline()
                anagrafica.underline()
                // Example: blank telefono with an address and abilitaNaviga true gives call
                // INVISIBLE and map VISIBLE, so the row stays visible.
                layoutChiamaMappa.visibility = if(buttonCall.visibility == View.INVISIBLE && buttonMap.visibility == View.INVISIBLE) View.GONE else View.VISIBLE
                buttonAltro.visibility = if(item.altri().isNotEmpty()) View.VISIBLE else View.GONE
                item.impiantoList().run {
                    // Turns the two-character sequence backslash-n into a line break before HTML
                    // parsing; visibility checks the unconverted string.
                    impiantoList.text = Html.fromHtml(this.replace("\\n","<br>"), Html.FROM_HTML_MODE_COMPACT)
                    impiantoList.visibility = if(this.isNotEmpty()) View.VISIBLE else View.GONE
                }

                when (item.stato()) {
                    ItemStatus.DA_ACCETTARE -> {
                        // currentItem was set to item at the top of bind, so this tests the item's
                        // own modelType; any type other than CHIAMATE uses the manutenzioni flags.
                        val accetto = (if(currentItem?.modelType == DataType.CHIAMATE) appConfig.chiamateAccetta else appConfig.manutenzioniAccetta).orFalse()
                        val rifiuto = (if(currentItem?.modelType == DataType.CHIAMATE) appConfig.chiamateRifiuta else appConfig.manutenzioniRifiuta).orFalse()
                        // When accepting is not enabled, the close button is offered straight away
                        // in its place.
                        if(accetto){
                            statoLabel.setTextColor(itemView.context.getColor(R.color.black))
                            buttonAccetta.visibility = View.VISIBLE
                        } else {
                            statoLabel.setTextColor(itemView.context.getColor(R.color.colorPrimary))
                            buttonChudi.visibility = View.VISIBLE
                        }
                        // The refuse button depends only on its own flag, whatever the accept flag
                        // says.
                        if(rifiuto){
                            buttonRifiuta.visibility = View.VISIBLE
                        }
                    }
                    // An accepted item can be closed or released.
                    ItemStatus.ACCETTATA -> {
                        statoLabel.setTextColor(itemView.context.getColor(R.color.colorPrimary))
                        buttonChudi.visibility = View.VISIBLE
						buttonRilascia.visibility = View.VISIBLE
                    }
                    ItemStatus.CHIUSO -> {
                        statoLabel.setTextColor(itemView.context.getColor(R.color.correct))
                        buttonStampa.visibility = View.VISIBLE
                    }
                    // A refused item gets only the error colour and no state buttons.
                    ItemStatus.RIFUITATA -> {
                        statoLabel.setTextColor(itemView.context.getColor(R.color.error))
                    }
                    else -> {}
                }
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToParent is false because the RecyclerView attaches the card itself.
        return ViewHolder(ItemChiamataBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        ))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Reads from the list most recently applied through submitList.
        val item = getItem(position)
        holder.bind(item)
    }

}
