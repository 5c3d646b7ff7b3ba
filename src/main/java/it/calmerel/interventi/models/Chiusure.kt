/*
 * Holds values that Gson reads from the JSON keys in each SerializedName. It can be passed between
 * Android components as a Parcelable. toRoomModel copies it into a ChiusureRoomModel for storage.
 */
package it.calmerel.interventi.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import it.calmerel.interventi.infrastructure.ITransformForStorage
import it.calmerel.interventi.models.room.ChiusureRoomModel
import kotlinx.parcelize.Parcelize

@Parcelize
data class Chiusure (
    @SerializedName("cccodice") var cccodice : String? = null,
    @SerializedName("ccdescr") var ccdescr : String? = null,
    @SerializedName("ccrapabi") var ccrapabi : Int? = null,
    @SerializedName("ccrapobb") var ccrapobb : Int? = null,
    @SerializedName("ccchiint") var ccchiint : String? = null,
    @SerializedName("cccodazi") var cccodazi : String? = null,
    @SerializedName("ccdessup") var ccdessup : String? = null
): Parcelable, ITransformForStorage<ChiusureRoomModel>
{
    /**
     * Passes 0 first, then all seven properties unchanged in declaration order.
     */
    override fun toRoomModel(): ChiusureRoomModel = ChiusureRoomModel(
        0,
        cccodice,
        ccdescr,
        ccrapabi,
        ccrapobb,
        ccchiint,
        cccodazi,
        ccdessup
    )

    companion object
}
