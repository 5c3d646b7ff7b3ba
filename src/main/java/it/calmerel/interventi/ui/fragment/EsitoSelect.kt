/*
 * Selection callback that stores the chosen item's id as esitoIntervento in the edit input and
 * then refreshes the UI. The position argument is ignored.
 */
package it.calmerel.interventi.ui.fragment

import it.calmerel.interventi.data.BottomSheetSelectItem

internal class EsitoSelect(private val fragment: DetFragment) : Function2<Int, BottomSheetSelectItem, Unit> {
    override fun invoke(i: Int, v: BottomSheetSelectItem) {
        fragment.modelData.edit.input.esitoIntervento = v.id
        fragment.updateUi()
    }
}
