// Stand-in for androidx.hilt:hilt-navigation-fragment, which is not served here: its one function,
// built on the project's NavGraphViewModelStoreProvider and NavGraphViewModelFactoryProvider.
package androidx.hilt.navigation.fragment

import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.ViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.fragment.findNavController
import it.calmerel.interventi.ui.fragment.NavGraphViewModelFactoryProvider
import it.calmerel.interventi.ui.fragment.NavGraphViewModelStoreProvider

/** The back-stack entry of the graph; the providers take its property for their metadata. */
val navGraphBackStackEntry: NavBackStackEntry? = null

/** A ViewModel scoped to the navigation graph navGraphId, created by Hilt. */
inline fun <reified VM : ViewModel> Fragment.hiltNavGraphViewModels(@IdRes navGraphId: Int): Lazy<VM> {
    val backStackEntry = lazy { findNavController().getBackStackEntry(navGraphId) }
    return createViewModelLazy(
        VM::class,
        NavGraphViewModelStoreProvider(backStackEntry, ::navGraphBackStackEntry),
        { backStackEntry.value.defaultViewModelCreationExtras },
        NavGraphViewModelFactoryProvider(this, backStackEntry, ::navGraphBackStackEntry),
    )
}
