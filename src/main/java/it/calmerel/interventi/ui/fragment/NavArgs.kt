/*
 * Reads each screen's navigation arguments back from its Bundle, using the same keys that the
 * directions write. Each fromBundle first checks that the key is present, then reads the value and
 * fails on null, so a missing or null argument throws IllegalArgumentException.
 */
package it.calmerel.interventi.ui.fragment

import android.os.Bundle
import androidx.core.os.BundleCompat
import androidx.navigation.NavArgs
import it.calmerel.interventi.data.KeyValueItem
import it.calmerel.interventi.data.NavFilter
import it.calmerel.interventi.data.TimeSheetItem
import it.calmerel.interventi.data.UiArt

/**
 * Navigation arguments of the destinations; the keys are the argument names of the navigation
 * graph.
 */
private fun Bundle.required(key: String): Bundle {
    // The class loader is set before any read, so Parcelable arguments can be rebuilt from this
    // app's classes.
    setClassLoader(NavArgsKeys::class.java.classLoader)
    // A key that is present with a null value passes here and fails at the read that follows.
    if (!containsKey(key)) throw IllegalArgumentException("Required argument \"$key\" is missing and does not have an android:defaultValue")
    return this
}

/**
 * Returns Nothing, so it can follow ?: whatever the argument's type.
 */
private fun missing(key: String): Nothing = throw IllegalArgumentException("Argument \"$key\" is marked as non-null but was passed a null value.")

/**
 * Only its class loader is used.
 */
private object NavArgsKeys

/**
 * The list directions always write title and navFilter together.
 */
data class ListaFragmentArgs(val title: String, val navFilter: NavFilter) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ListaFragmentArgs = ListaFragmentArgs(
            bundle.required("title").getString("title") ?: missing("title"),
            BundleCompat.getParcelable(bundle.required("navFilter"), "navFilter", NavFilter::class.java) ?: missing("navFilter"),
        )
    }
}

/**
 * Both history screens take only the plant code, under codimp.
 */
data class ListaStoricoImpiantoFragmentArgs(val codimp: String) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) =
            ListaStoricoImpiantoFragmentArgs(bundle.required("codimp").getString("codimp") ?: missing("codimp"))
    }
}

data class ListaStoricoInterventiFragmentArgs(val codimp: String) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) =
            ListaStoricoInterventiFragmentArgs(bundle.required("codimp").getString("codimp") ?: missing("codimp"))
    }
}

data class TimeSheetDetFragmentArgs(val item: TimeSheetItem) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = TimeSheetDetFragmentArgs(
            BundleCompat.getParcelable(bundle.required("item"), "item", TimeSheetItem::class.java) ?: missing("item")
        )
    }
}

/**
 * The items come back as Parcelable elements, and each is cast to KeyValueItem before the typed
 * array is built.
 */
data class ListaGenericaFragmentArgs(val items: Array<KeyValueItem>) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = ListaGenericaFragmentArgs(
            BundleCompat.getParcelableArray(bundle.required("items"), "items", KeyValueItem::class.java)
                ?.map { it as KeyValueItem }?.toTypedArray() ?: missing("items")
        )
    }
}

/**
 * goQta and goElimina both write title and art, the keys read here.
 */
data class QtaFragmentArgs(val title: String, val art: UiArt) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = QtaFragmentArgs(
            bundle.required("title").getString("title") ?: missing("title"),
            BundleCompat.getParcelable(bundle.required("art"), "art", UiArt::class.java) ?: missing("art"),
        )
    }
}
