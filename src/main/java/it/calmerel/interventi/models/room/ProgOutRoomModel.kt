/*
 * Keeps a ProgOut result as a row of the Room table progOutRoom and maps it back to ProgOut,
 * codes, autonum and error fields included.
 */
package it.calmerel.interventi.models.room

import androidx.room.Entity
import androidx.room.PrimaryKey
import it.calmerel.interventi.models.ProgOut

@Entity(tableName = "progOutRoom")
data class ProgOutRoomModel(
    @PrimaryKey(autoGenerate = true)
    var roomTableId: Int,
    var tablecode: String? = null,
    var warncode: String? = null,
    var autonum: Float? = null,
    var cpccchk: String? = null,
    var autonumName: String? = null,
    var errTitle: String? = null,
    var errDetail: String? = null,
    var errStatusCode: String? = null
) {
    /**
     * Only roomTableId is dropped; each other column, null or not, passes through by name.
     */
    fun toApiModel(): ProgOut{
        return ProgOut(
            tablecode = tablecode,
            warncode = warncode,
            autonum = autonum,
            cpccchk = cpccchk,
            autonumName = autonumName,
            errTitle = errTitle,
            errDetail = errDetail,
            errStatusCode = errStatusCode
        )
    }

    companion object {

    }
}
