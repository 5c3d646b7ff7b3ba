/*
 * Stores an OutputChiamate response as a row of the Room table outputChiamate and rebuilds the API
 * model from it, keeping the error fields beside the nested payload objects.
 */
package it.calmerel.interventi.models.room

import androidx.room.Entity
import androidx.room.PrimaryKey
import it.calmerel.interventi.models.ChiamataSerialeOut
import it.calmerel.interventi.models.ChiamateOut
import it.calmerel.interventi.models.ChiamateTableOut
import it.calmerel.interventi.models.OutputChiamate
import it.calmerel.interventi.models.ProgOut

/**
 * With autoGenerate, Room treats a roomTableId of 0 as unset on insert and assigns the next id.
 */
@Entity(tableName = "outputChiamate")
data class OutputChiamateRoomModel(
    @PrimaryKey(autoGenerate = true)
    var roomTableId: Int,
    var chiamataTable: ChiamateTableOut? = null,
    var chiamateOut: ChiamateOut? = null,
    var chiaserOut: ChiamataSerialeOut? = null,
    var progOut: ProgOut? = null,
    var errTitle: String? = null,
    var errDetail: String? = null,
    var errStatusCode: String? = null
) {
    /**
     * Copies every column except roomTableId, so a new field must be added here too or it is lost.
     */
    fun toApiModel(): OutputChiamate {
        return OutputChiamate(
            chiamataTable = chiamataTable,

            chiamateOut = chiamateOut,

            chiaserOut = chiaserOut,

            progOut = progOut,

            errTitle = errTitle,

            errDetail = errDetail,

            errStatusCode = errStatusCode
        )
    }

    companion object {

    }
}
