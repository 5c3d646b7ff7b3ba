/*
 * Supplies the view-model store of a lazily resolved navigation back-stack entry, so view models
 * kept in it share that entry's store.
 */
package it.calmerel.interventi.ui.fragment

import androidx.lifecycle.ViewModelStore
import androidx.navigation.NavBackStackEntry

import kotlin.Lazy
import kotlin.reflect.KProperty

// Provides the NavBackStackEntry's ViewModelStore for hiltNavGraphViewModels().
class NavGraphViewModelStoreProvider(private val backStackEntry: Lazy<NavBackStackEntry>, @Suppress("UNUSED_PARAMETER") private val backStackEntryMetadata: KProperty<*>) :
    Function0<ViewModelStore> {

    /**
     * Reading value resolves the entry on the first call.
     */
    override fun invoke(): ViewModelStore {
        return backStackEntry.value.viewModelStore
    }
}
