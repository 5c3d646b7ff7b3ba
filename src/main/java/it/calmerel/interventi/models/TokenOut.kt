/*
 * Holds the token response fields read through Gson by their serialized names, lets Android pass
 * them between components as a Parcelable, and copies them into a TokenOutRoomModel for storage.
 * writeToParcel and Creator.createFromParcel rely on the same field order, so they must change
 * together.
 */
package it.calmerel.interventi.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import it.calmerel.interventi.infrastructure.ITransformForStorage
import it.calmerel.interventi.models.room.TokenOutRoomModel
import java.time.LocalDateTime

data class TokenOut(
    @SerializedName("tenant") var tenant: String? = null,
    @SerializedName("usr") var usr: String? = null,
    @SerializedName("token") var token: String? = null,
    @SerializedName("ts") var ts: LocalDateTime? = null,
    @SerializedName("err_title") var errTitle: String? = null,
    @SerializedName("err_detail") var errDetail: String? = null,
    @SerializedName("err_status_code") var errStatusCode: String? = null,
    @SerializedName("response") var response: String? = null
) : Parcelable, ITransformForStorage<TokenOutRoomModel> {

    /**
     * Writes the fields in constructor order. ts goes through writeSerializable because
     * LocalDateTime is Serializable and Parcel has no dedicated writer for it.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(tenant)
        parcel.writeString(usr)
        parcel.writeString(token)
        parcel.writeSerializable(ts)
        parcel.writeString(errTitle)
        parcel.writeString(errDetail)
        parcel.writeString(errStatusCode)
        parcel.writeString(response)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Copies every field one to one. roomTableId is fixed at 0 because TokenOut carries no row id
     * of its own.
     */
    override fun toRoomModel(): TokenOutRoomModel {
        return TokenOutRoomModel(
            roomTableId = 0,
            tenant = this.tenant,
            usr = this.usr,
            token = this.token,
            ts = this.ts,
            errTitle = this.errTitle,
            errDetail = this.errDetail,
            errStatusCode = this.errStatusCode,
            response = this.response
        )
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TokenOut> = Creator()
    }

    class Creator : Parcelable.Creator<TokenOut> {
        override fun createFromParcel(parcel: Parcel): TokenOut {
            // Arguments are positional and must follow the write order above. The cast is to a
            // nullable type because a null ts written with writeSerializable reads back as null.
            return TokenOut(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readSerializable() as LocalDateTime?,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<TokenOut?> {
            return arrayOfNulls(size)
        }
    }

}
