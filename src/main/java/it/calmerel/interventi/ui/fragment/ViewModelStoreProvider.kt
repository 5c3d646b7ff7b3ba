package it.calmerel.interventi.ui.fragment

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

import kotlin.Lazy

// Provides the owner's ViewModelStore for the viewModels() delegate.
class ViewModelStoreProvider(private val ownerDelegate: Lazy<ViewModelStoreOwner>) :
    Function0<ViewModelStore> {
    /**
     * Resolves the owner lazily, on the first store request rather than at construction.
     */
    override fun invoke(): ViewModelStore = ownerDelegate.value.viewModelStore
}
