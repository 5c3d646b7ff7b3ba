/*
 * Builds the NavDirections that screens pass to navigate. Each method pairs an action id of the
 * navigation graph with a Bundle whose keys match what the destination reads back. Actions with
 * arguments use the private Action class and those without use ActionOnlyNavDirections. The list,
 * detail and generic-list shapes each have a single builder that several screens call. The classes
 * only group these builders and cannot be created.
 */
package it.calmerel.interventi.ui.fragment

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import it.calmerel.interventi.R
import it.calmerel.interventi.data.KeyValueItem
import it.calmerel.interventi.data.NavFilter
import it.calmerel.interventi.data.TimeSheetItem
import it.calmerel.interventi.data.UiArt

/** An action of the navigation graph with its arguments. */
private data class Action(override val actionId: Int, override val arguments: Bundle) : NavDirections

/**
 * title and navFilter are the keys that ListaFragmentArgs.fromBundle requires.
 */
private fun toLista(id: Int, title: String, navFilter: NavFilter): NavDirections = Action(id, bundleOf("title" to title, "navFilter" to navFilter))

/**
 * The detail bundle comes from DetFragmentArgs, so its keys are the ones that class writes.
 */
private fun toDet(id: Int, seriale: String, goStampa: Boolean): NavDirections = Action(id, DetFragmentArgs(seriale, goStampa).toBundle())

class HomeFragmentDirections private constructor() {
    companion object {
        fun actionHomeToLista(title: String, navFilter: NavFilter) = toLista(R.id.action_home_to_lista, title, navFilter)
        fun actionHomeToSync(): NavDirections = ActionOnlyNavDirections(R.id.action_home_to_sync)
        fun actionHomeFragmentToListaImpiantiFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_homeFragment_to_listaImpiantiFragment)
        /**
         * item is either the running entry or a new one built on the home screen;
         * TimeSheetDetFragmentArgs reads it back under this key.
         */
        fun actionHomeToTimeSheet(item: TimeSheetItem): NavDirections = Action(R.id.action_home_to_timeSheet, bundleOf("item" to item))
    }
}

class ListaFragmentDirections private constructor() {
    companion object {
        fun actionListaToSelf(title: String, navFilter: NavFilter) = toLista(R.id.action_lista_to_self, title, navFilter)
        fun goInserimento(): NavDirections = ActionOnlyNavDirections(R.id.go_inserimento)
        /**
         * AltroFragment reads seriale with getString, and a missing value becomes an empty string
         * there.
         */
        fun actionListaToAltro(seriale: String): NavDirections = Action(R.id.action_lista_to_altro, bundleOf("seriale" to seriale))
        fun actionListaToDet(seriale: String, goStampa: Boolean) = toDet(R.id.action_lista_to_det, seriale, goStampa)
        fun actionListaToStoricoImpianto(codimp: String): NavDirections =
            Action(R.id.action_lista_to_storicoImpianto, bundleOf("codimp" to codimp))
        fun actionListaToStoricoInterventi(codimp: String): NavDirections =
            Action(R.id.action_lista_to_storicoInterventi, bundleOf("codimp" to codimp))
        /**
         * codcli is the key that AnagraficaFragment reads.
         */
        fun actionListaToAnagrafica(codcli: String): NavDirections = Action(R.id.action_lista_to_anagrafica, bundleOf("codcli" to codcli))
    }
}

class InserimentoFragmentDirections private constructor() {
    companion object {
        /**
         * Reuses the list screen's action id with the same arguments.
         */
        fun actionListaToDet(seriale: String, goStampa: Boolean) = toDet(R.id.action_lista_to_det, seriale, goStampa)
    }
}

class DetFragmentDirections private constructor() {
    companion object {
        fun actionDetToBuono(seriale: String): NavDirections = Action(R.id.action_det_to_buono, bundleOf("seriale" to seriale))
        fun goArticoli(): NavDirections = ActionOnlyNavDirections(R.id.go_articoli)
    }
}

class ListaArticoliFragmentDirections private constructor() {
    companion object {
        /**
         * title and art are the keys QtaFragmentArgs requires; goQta writes the same pair.
         */
        fun goElimina(title: String, art: UiArt): NavDirections = Action(R.id.go_elimina, bundleOf("title" to title, "art" to art))
        fun goCerca(): NavDirections = ActionOnlyNavDirections(R.id.go_cerca)
    }
}

class ListaCercaArticoliFragmentDirections private constructor() {
    companion object {
        fun goQta(title: String, art: UiArt): NavDirections = Action(R.id.go_qta, bundleOf("title" to title, "art" to art))
    }
}

class ListaImpiantiFragmentDirections private constructor() {
    companion object {
        /**
         * Both history actions carry the plant code under codimp, the key both history argument
         * classes read.
         */
        fun actionListaImpiantiFragmentToListaStoricoInterventiFragment(codimp: String): NavDirections =
            Action(R.id.action_listaImpiantiFragment_to_listaStoricoInterventiFragment, bundleOf("codimp" to codimp))
        fun actionListaImpiantiFragmentToListaStoricoImpiantoFragment(codimp: String): NavDirections =
            Action(R.id.action_listaImpiantiFragment_to_listaStoricoImpiantoFragment, bundleOf("codimp" to codimp))
    }
}

/**
 * The array is stored as a Parcelable array, which the generic list reads back under items.
 */
private fun toListagenerica(items: Array<KeyValueItem>): NavDirections = Action(R.id.to_listagenerica, bundleOf("items" to items))

class ListaStoricoImpiantoFragmentDirections private constructor() {
    companion object {
        /**
         * The fully qualified name calls the top-level function; a bare call would resolve to this
         * method itself.
         */
        fun toListagenerica(items: Array<KeyValueItem>) = it.calmerel.interventi.ui.fragment.toListagenerica(items)
    }
}

class ListaStoricoInterventiFragmentDirections private constructor() {
    companion object {
        fun toListagenerica(items: Array<KeyValueItem>) = it.calmerel.interventi.ui.fragment.toListagenerica(items)
    }
}
