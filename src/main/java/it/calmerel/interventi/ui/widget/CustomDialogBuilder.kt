/*
 * Builds a custom dialog around one inflated view binding. Each configuring call fills and shows
 * one section only when its input is present, and returns the same builder so calls can be
 * chained. build then hands the binding's root view to a MaterialAlertDialogBuilder with a
 * transparent background. checkbox and enableInput both set button1's enabled state, at setup and
 * from their listeners. Whichever call runs last decides the starting state, and afterwards each
 * listener overwrites the other's value.
 */
package it.calmerel.interventi.ui.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View

import androidx.core.widget.addTextChangedListener

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import it.calmerel.interventi.R
import it.calmerel.interventi.data.CheckStatus
import it.calmerel.interventi.data.InputData
import it.calmerel.interventi.databinding.ViewDialogBinding

class CustomDialogBuilder(
    val context: Context
) {
    /**
     * Inflated once with no parent. Every method changes this single view tree, and build passes
     * this same root to the dialog.
     */
    private var binding: ViewDialogBinding = ViewDialogBinding.inflate(LayoutInflater.from(context))

    /**
     * A null or blank title leaves the title view at its layout default, because nothing here
     * hides it. subtitle and description follow the same rule.
     */
    fun title(title: CharSequence?): CustomDialogBuilder {
        if (!title.isNullOrBlank()) {
            binding.run {
                dialogTitle.apply {
                    text = title
                    visibility = View.VISIBLE
                }
            }
        }
        return this
    }

    fun subtitle(subTitle: CharSequence?): CustomDialogBuilder {
        if (!subTitle.isNullOrBlank()) {
            binding.run {
                dialogSubTitle.apply {
                    text = subTitle
                    visibility = View.VISIBLE
                }
            }
        }
        return this
    }

    fun description(description: CharSequence?): CustomDialogBuilder {
        if (!description.isNullOrBlank()) {
            binding.run {
                dialogDescription.apply {
                    text = description
                    visibility = View.VISIBLE
                }
            }
        }
        return this
    }

    /**
     * The box state is written back into the same CheckStatus instance on every toggle, so the
     * caller reads the result from the object it passed in. When required is true, button1 mirrors
     * the box. For example, if the box starts unchecked, the button stays disabled until the user
     * ticks it.
     */
    fun checkbox(checked: CheckStatus?): CustomDialogBuilder {
        if(checked != null) {
            binding.run {
                dialogTermsText.text = checked.title
                dialogTermsContainer.visibility = View.VISIBLE
                dialogTerms.isChecked = checked.checked
                if(checked.required)
                    button1.isEnabled = checked.checked

                dialogTerms.setOnCheckedChangeListener { _, checkedVal ->
                    checked.checked = checkedVal
                    if(checked.required)
                        button1.isEnabled = checkedVal
                }
            }
        }

        return this
    }

    /**
     * The click listener is set even when the button is hidden. A null closeClick removes any
     * listener set earlier.
     */
    fun enableClose(enable: Boolean, closeClick: View.OnClickListener? = null): CustomDialogBuilder {
        binding.run {
            close.visibility = if(enable) View.VISIBLE else View.GONE
            close.setOnClickListener(closeClick)
        }
        return this
    }

    fun enableProgress(enable: Boolean, indeterminate: Boolean = false, startValue: Int = 0): CustomDialogBuilder {
        binding.run {
            dialogProgress.apply {
                visibility = if(enable) View.VISIBLE else View.GONE
                progress = startValue
                isIndeterminate = indeterminate
            }
        }

        return this
    }

    /**
     * Returns nothing, so this call cannot be chained. It writes to the bound progress bar, so it
     * also works after the dialog is shown.
     */
    fun uddateProgress(progress: Int){
        binding.dialogProgress.apply {
            this.progress = progress
        }
    }

    fun enableInput(data: InputData?, required: Boolean): CustomDialogBuilder {
        if(data != null) {
            binding.run {
                dialogInputLayout.visibility = View.VISIBLE
                dialogInput.hint = data.hint
                dialogInput.setText(data.text ?: "")
                // Keeps the input data in sync and, when required, enables confirmation only with text
                dialogInput.addTextChangedListener(afterTextChanged = { editable ->
                    data.text = editable?.toString()
                    if(required)
                        button1.isEnabled = !editable.isNullOrEmpty()
                })
                if(required)
                    // This sets the starting state. A null data.text becomes an empty string, so a
                    // required input starts with button1 disabled until the user types something.
                    button1.isEnabled = dialogInput.text.toString().isNotEmpty()
                dialogInput.requestFocus()
            }
        }
        return this
    }

    /**
     * Each button is shown only if its title is non-null, so an empty title still shows the
     * button. The listeners are attached whether or not the buttons are visible.
     */
    fun onActions(titleButton1: CharSequence?,
                            button1ClickListener: View.OnClickListener,
                            titleButton2: CharSequence? = null,
                            button2ClickListener: View.OnClickListener? = null,
                            titleButton1bis: CharSequence? = null,
                            button1bisClickListener: View.OnClickListener? = null,): CustomDialogBuilder{
        binding.run {
            button1.apply {
                text = titleButton1
                visibility = if (titleButton1 != null) View.VISIBLE else View.GONE
            }

            button2.apply {
                text = titleButton2
                visibility = if (titleButton2 != null) View.VISIBLE else View.GONE
            }

            button1bis.apply {
                text = titleButton1bis
                visibility = if (titleButton1bis != null) View.VISIBLE else View.GONE
            }

            button1.setOnClickListener(button1ClickListener)
            button2.setOnClickListener(button2ClickListener)
            button1bis.setOnClickListener(button1bisClickListener)
        }
        return this
    }

    /**
     * cancellable controls whether Back or a tap outside the dialog closes it. This returns the
     * builder, not the dialog, so the caller must still create or show it.
     */
    fun build(cancellable: Boolean = true): MaterialAlertDialogBuilder =
        MaterialAlertDialogBuilder(context, R.style.CustomMessageDialog).setCancelable(cancellable)
        .setView(binding.root)
            .setBackground(ColorDrawable(Color.TRANSPARENT))
}
