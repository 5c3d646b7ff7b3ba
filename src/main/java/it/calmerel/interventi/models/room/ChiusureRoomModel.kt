/*
 * Defines the Room entity for the chiusure table, one row per Chiusure record. toApiModel copies
 * the stored columns back into the API model.
 */
package it.calmerel.interventi.models.room

import androidx.room.Entity
import androidx.room.PrimaryKey
import it.calmerel.interventi.models.Chiusure

/**
 * With autoGenerate, Room treats a roomTableId of 0 as unset and assigns a new key on insert.
 */
@Entity(tableName = "chiusure")
data class ChiusureRoomModel(
    @PrimaryKey(autoGenerate = true) var roomTableId: Int,

    var cccodice: String? = null,
    var ccdescr: String? = null,
    var ccrapabi: Int? = null,
    var ccrapobb: Int? = null,
    var ccchiint: String? = null,
    var cccodazi: String? = null,
    var ccdessup: String? = null
) {
    /**
     * All seven data columns are copied, but roomTableId is not passed to Chiusure.
     */
    fun toApiModel(): Chiusure {
        return Chiusure(
            cccodice = this.cccodice,
            ccdescr = this.ccdescr,
            ccrapabi = this.ccrapabi,
            ccrapobb = this.ccrapobb,
            ccchiint = this.ccchiint,
            cccodazi = this.cccodazi,
            ccdessup = this.ccdessup
        )
    }
}
