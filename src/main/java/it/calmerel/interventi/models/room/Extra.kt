/*
 * Room-side shapes: the two room models map back to API models with toApiModel, and the warehouse
 * entity is also the backend's answer type.
 */
package it.calmerel.interventi.models.room

import androidx.room.Entity
import androidx.room.PrimaryKey
import it.calmerel.interventi.models.ComboItem
import it.calmerel.interventi.models.TokenOut
import java.time.LocalDateTime

data class TokenOutRoomModel(
    var roomTableId: Int,
    var tenant: String? = null,
    var usr: String? = null,
    var token: String? = null,
    var ts: LocalDateTime? = null,
    var errTitle: String? = null,
    var errDetail: String? = null,
    var errStatusCode: String? = null,
    var response: String? = null,
) {
    /**
     * roomTableId is dropped; the arguments follow TokenOut's constructor order.
     */
    fun toApiModel(): TokenOut = TokenOut(tenant, usr, token, ts, errTitle, errDetail, errStatusCode, response)
}

data class ComboItemRoomModel(
    var roomTableId: Int,
    var chiave: String? = null,
    var valore: String? = null,
) {
    fun toApiModel(): ComboItem = ComboItem(chiave, valore)
}

/**
 * Keyed by mgcodmag, so the same code twice in one list makes insertMagazzini fail.
 */
@Entity(tableName = "magazzini")
data class MagazziniRoomModel(
    @PrimaryKey var mgcodmag: String = "",
    var mgdesmag: String? = null,
)
