/*
 * Keeps a ChiamataSerialeOut result, including its error fields, alongside a roomTableId.
 * toApiModel copies each field back except roomTableId.
 */
package it.calmerel.interventi.models.room

import it.calmerel.interventi.models.ChiamataSerialeOut

data class ChiamataSerialeOutRoomModel(
    var roomTableId: Int,
    var piditta: String? = null,
    var pinumero: String? = null,
    var cpccchk: String? = null,
    var errTitle: String? = null,
    var errDetail: String? = null,
    var errStatusCode: String? = null
) {
    /**
     * roomTableId is not passed, so converting loses the row key.
     */
    fun toApiModel(): ChiamataSerialeOut {
        return ChiamataSerialeOut(
            piditta = this.piditta,
            pinumero = this.pinumero,
            cpccchk = this.cpccchk,
            errTitle = this.errTitle,
            errDetail = this.errDetail,
            errStatusCode = this.errStatusCode
        )
    }
}
