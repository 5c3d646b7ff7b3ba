/*
 * Holds the call data read from JSON, with each property bound by Gson to the key in its
 * SerializedName, plus optional error title, detail and status code. It can travel between Android
 * components as a Parcelable and be turned into a Room model for storage.
 */
package it.calmerel.interventi.models

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import it.calmerel.interventi.infrastructure.ITransformForStorage
import it.calmerel.interventi.models.room.OutputChiamateRoomModel

import kotlinx.parcelize.Parcelize

@Parcelize
data class OutputChiamate(

        @SerializedName("chiamataTable")
        var chiamataTable: ChiamateTableOut? = null,

        @SerializedName("chiamate_Out")
        var chiamateOut: ChiamateOut? = null,

        @SerializedName("chiaser_Out")
        var chiaserOut: ChiamataSerialeOut? = null,

        @SerializedName("prog_Out")
        var progOut: ProgOut? = null,

        @SerializedName("err_title")
        var errTitle: String? = null,
        @SerializedName("err_detail")
        var errDetail: String? = null,
        @SerializedName("err_status_code")
        var errStatusCode: String? = null
) : Parcelable, ITransformForStorage<OutputChiamateRoomModel> {

    /**
     * Returning 0 declares that the parceled contents hold no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {}

    /**
     * Passes a literal 0 first, then every property in declaration order; the nested objects are
     * handed over as they are.
     */
    override fun toRoomModel(): OutputChiamateRoomModel {
        return OutputChiamateRoomModel(0, chiamataTable, chiamateOut, chiaserOut, progOut, errTitle, errDetail, errStatusCode)
    }
}
