/*
 * Chooses the creation extras for a view model. A caller-supplied producer wins when it is present
 * and returns non-null; otherwise the owner's defaults are used, or empty extras.
 */
package it.calmerel.interventi.ui.fragment

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

import kotlin.Lazy

class ViewModelCreationExtrasProvider(private val extrasProducer: (() -> CreationExtras?)?, private val ownerDelegate: Lazy<ViewModelStoreOwner>) :
    Function0<CreationExtras> {

    override fun invoke(): CreationExtras {
        // A producer that returns null falls through to the owner, the same as having no producer.
        extrasProducer?.invoke()?.let { return it }
        val owner = ownerDelegate.value
        // An owner without a default factory gets CreationExtras.Empty.
        return if (owner is HasDefaultViewModelProviderFactory) owner.defaultViewModelCreationExtras
        else CreationExtras.Empty
    }
}
