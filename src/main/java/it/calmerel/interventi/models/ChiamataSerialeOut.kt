/*
 * Holds values that Gson fills from the JSON keys named in each SerializedName. It can be passed
 * between Android components as a Parcelable. toRoomModel copies it into a
 * ChiamataSerialeOutRoomModel for storage.
 */
package it.calmerel.interventi.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import it.calmerel.interventi.infrastructure.ITransformForStorage
import it.calmerel.interventi.models.room.ChiamataSerialeOutRoomModel
import kotlinx.parcelize.Parcelize

@Parcelize
data class ChiamataSerialeOut (
    @SerializedName("piditta") var piditta : String? = null,
    @SerializedName("pinumero") var pinumero: String? = null,
    @SerializedName("cpccchk") var cpccchk : String? = null,

    @SerializedName("err_title") var errTitle : String? = null,
    @SerializedName("err_detail") var errDetail : String? = null,
    @SerializedName("err_status_code") var errStatusCode : String? = null,
): Parcelable, ITransformForStorage<ChiamataSerialeOutRoomModel>
{
    /**
     * Passes 0 first, then the six properties in declaration order, which must line up with the
     * ChiamataSerialeOutRoomModel constructor parameters.
     */
    override fun toRoomModel(): ChiamataSerialeOutRoomModel = ChiamataSerialeOutRoomModel(
        0,
        piditta,
        pinumero,
        cpccchk,
        errTitle,
        errDetail,
        errStatusCode,
    )

    companion object
}
