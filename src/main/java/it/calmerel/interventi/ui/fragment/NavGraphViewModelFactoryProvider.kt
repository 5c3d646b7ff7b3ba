/*
 * Supplies, on demand, a Hilt factory for view models scoped to a navigation back-stack entry. The
 * factory is built from the fragment's activity and that entry.
 */
package it.calmerel.interventi.ui.fragment

import androidx.fragment.app.Fragment
import androidx.hilt.navigation.HiltViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavBackStackEntry

import kotlin.Lazy
import kotlin.reflect.KProperty

// Provides the Hilt ViewModelProvider.Factory for hiltNavGraphViewModels().
class NavGraphViewModelFactoryProvider(private val fragment: Fragment, private val backStackEntry: Lazy<NavBackStackEntry>, @Suppress("UNUSED_PARAMETER") private val backStackEntryMetadata: KProperty<*>) :
    Function0<ViewModelProvider.Factory> {

    /**
     * The lazy back-stack entry is resolved only here. requireActivity throws if the fragment is
     * not attached to an activity.
     */
    override fun invoke(): ViewModelProvider.Factory {
        return HiltViewModelFactory(fragment.requireActivity(), backStackEntry.value)
    }
}
