/*
 * Pairs a chiave with a valore read by Gson, can be passed between Android components as a
 * Parcelable, and is copied into a ComboItemRoomModel by toRoomModel.
 */
package it.calmerel.interventi.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import it.calmerel.interventi.infrastructure.ITransformForStorage
import it.calmerel.interventi.models.room.ComboItemRoomModel
import kotlinx.parcelize.Parcelize

@Parcelize
data class ComboItem (
    @SerializedName("chiave") var chiave : String? = null,
    @SerializedName("valore") var valore : String? = null,
): Parcelable, ITransformForStorage<ComboItemRoomModel>
{
    /**
     * Passes 0 first, then chiave and valore unchanged.
     */
    override fun toRoomModel(): ComboItemRoomModel = ComboItemRoomModel(
        0,
        chiave,
        valore
    )

    companion object
}
