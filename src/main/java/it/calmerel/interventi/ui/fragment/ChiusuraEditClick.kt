package it.calmerel.interventi.ui.fragment

import it.calmerel.interventi.models.Chiusure

// Click callback of the closures adapter: opens the edit of the closure at the given position.
internal class ChiusuraEditClick(private val fragment: DetFragment) : Function2<Chiusure, Int, Unit> {
    /**
     * The item is ignored; only its position reaches the fragment.
     */
    override fun invoke(item: Chiusure, position: Int) {
        fragment.editChiusura(position)
    }
}
