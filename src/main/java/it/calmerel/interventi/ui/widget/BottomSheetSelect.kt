/*
 * Shows a list of items in a bottom sheet, with an optional title, description, search field,
 * close button and extra button. setupUI sets visibility from the constructor arguments and feeds
 * items to a ListAdapter through filterList, which re-runs on every search keystroke. Tapping an
 * enabled row posts closeMe, which reports the item's index in the full list to action and
 * dismisses. When button1Action is given, rows show checkboxes that write into each item's
 * selected flag. The button then runs button1Action and dismisses.
 */
package it.calmerel.interventi.ui.widget

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import it.calmerel.interventi.App
import it.calmerel.interventi.R
import it.calmerel.interventi.data.BottomSheetSelectItem
import it.calmerel.interventi.databinding.ItemActionBinding
import it.calmerel.interventi.databinding.ViewBottomMessageBinding
import java.util.Locale

open class BottomSheetSelect (
    private val title: String,
    private val enableSearch: Boolean,
    private val enableClose: Boolean,
    private val itemsList: List<BottomSheetSelectItem>,
    private val action: ((pos:Int, item:BottomSheetSelectItem) -> Unit)? = null,
    private val description: String? = null,
    private val fullsScreen: Boolean,
    private val button1Action: View.OnClickListener? = null,
) : BottomSheetBase(fullScreen = fullsScreen) {
    /** For the system, which re-creates the sheet only to close it (see BottomSheetBase). */
    constructor() : this("", false, false, emptyList(), fullsScreen = false)

    /**
     * Set in onCreateView and read by setupUI and filterList; reading it before the view exists
     * throws.
     */
    private lateinit var binding:ViewBottomMessageBinding

    /*R.layout.view_bottom_message*/
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = ViewBottomMessageBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Stays null when itemsList is empty, which makes filterList a no-op.
     */
    private var adapter: BottomSheetSelectAdapter? = null
    override fun setupUI(view: View, savedInstanceState: Bundle?) {
        binding.close.visibility = if (enableClose) View.VISIBLE else View.GONE

        binding.labelTitle.text = title
        binding.labelTitle.visibility = if (title.isNotEmpty()) View.VISIBLE else View.GONE
        binding.labelDecription.text = description
        binding.labelDecription.visibility = if (!description.isNullOrEmpty()) View.VISIBLE else View.GONE
        binding.searchInputLayout.visibility = if (enableSearch) View.VISIBLE else View.GONE

        if(itemsList.isNotEmpty()) {
            // Checkboxes are shown only when button1Action exists. The click is posted to the list
            // so closeMe and dismiss run after the current click dispatch finishes.
            adapter = BottomSheetSelectAdapter(
                button1Action != null
            ) { item ->
                binding.listActions.post {
                    closeMe(item)
                }
            }
            binding.listActions.setNestedScrollingEnabled(false)
            binding.listActions.setHasFixedSize(false)
            binding.listActions.adapter = adapter

            // The search text is still empty here, and every title contains "", so all items are
            // shown at first.
            filterList()
        }

        binding.listActions.visibility = (if (itemsList.isNotEmpty()) View.VISIBLE else View.GONE)

        binding.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                filterList()
            }

            override fun afterTextChanged(p0: Editable?) {
            }
        })

        binding.close.setOnClickListener {
            dismiss()
        }

        binding.button1.visibility = if (button1Action != null) View.VISIBLE else View.GONE
        binding.button1.setOnClickListener {
            button1Action?.onClick(binding.button1)
            dismiss()
        }
    }

    private fun closeMe(item: BottomSheetSelectItem){
        // Reports the index in the full itemsList, not the filtered position. For example, with
        // items [A, B, C] and a filter showing only C, C is at adapter position 0 but is reported
        // as 2. indexOf uses equals, so equal duplicates give the first index. With no action the
        // sheet stays open.
        val position = itemsList.indexOf(item)
        action?.let {
            it(position, item)
            dismiss()
        }
    }

    class BottomSheetSelectAdapter(
        private val enableSelect: Boolean,
        private val onItemClick: (BottomSheetSelectItem) -> Unit
    ) : ListAdapter<BottomSheetSelectItem, BottomSheetSelectAdapter.ViewHolder>(ItemDiffCallback) {

        /**
         * Colours are read once per adapter from the application context.
         */
        val color_enabled = App.instance.getColor(R.color.black)
        val color_disabled = App.instance.getColor(R.color.grigio)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val binding = ItemActionBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return ViewHolder(binding)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = getItem(position)
            holder.bind(item, position)
        }

        inner class ViewHolder(private val binding: ItemActionBinding) : RecyclerView.ViewHolder(binding.root) {
            var currentItem:BottomSheetSelectItem? =null
            // Keeps the bound item's selection in sync with the checkbox
            val checkedChange = CompoundButton.OnCheckedChangeListener { _, isChecked ->
                currentItem?.selected = isChecked
            }
            fun bind(item: BottomSheetSelectItem, position: Int) {
                // currentItem is updated before isChecked is set, so the listener still attached
                // from a previous bind writes the new item's own value back to it, not into the
                // old item.
                currentItem = item

                binding.checkbox.visibility = if (enableSelect) View.VISIBLE else View.GONE
                binding.checkbox.isChecked = item.selected
                binding.checkbox.setOnCheckedChangeListener(checkedChange)

                binding.text.text = item.title

                item.iconRes?.let{
                    binding.icon.visibility = View.VISIBLE
                    binding.icon.setImageResource(it)
                }?:run{
                    binding.icon.visibility = View.GONE
                }

                // Disabled rows ignore taps and are drawn in the disabled colour below.
                binding.root.setOnClickListener {
                    if(item.enabled) {
                        onItemClick(item)
                    }
                }

                val txt_color = if(item.enabled) color_enabled else color_disabled
                binding.text.setTextColor(txt_color)
                binding.icon.imageTintList = ColorStateList.valueOf(txt_color)
            }
        }

        object ItemDiffCallback : DiffUtil.ItemCallback<BottomSheetSelectItem>() {
            override fun areItemsTheSame(
                oldItem: BottomSheetSelectItem,
                newItem: BottomSheetSelectItem
            ): Boolean {
                // Rows match by object identity, since filtering passes the same instances from
                // itemsList.
                return oldItem === newItem
            }

            override fun areContentsTheSame(
                oldItem: BottomSheetSelectItem,
                newItem: BottomSheetSelectItem
            ): Boolean {
                return oldItem == newItem
            }
        }

    }

    /**
     * Case-insensitive substring match using Locale.ROOT on the trimmed search text; for example,
     * " Pom " matches "Pompa". A null title throws at the !!.
     */
    fun filterList(){
        adapter?.let{
            val filteredList = ArrayList<BottomSheetSelectItem>()

            for (item in itemsList){
                if (item.title!!.lowercase(Locale.ROOT).contains(
                        binding.searchInput.text.toString().trim().lowercase(Locale.ROOT))) {
                    filteredList.add(item)
                }
            }

            // A new list is submitted each time so the adapter's diff sees a changed list even
            // when the filter result matches the previous one.
            it.submitList(filteredList)
        }
    }
}
