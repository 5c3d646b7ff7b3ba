/*
 * Holds a login result with a generated Room key and converts it back to LoginOut, dropping
 * roomTableId.
 */
package it.calmerel.interventi.models.room

import androidx.room.PrimaryKey
import it.calmerel.interventi.models.AziendaRif
import it.calmerel.interventi.models.Conf
import it.calmerel.interventi.models.LoginOut

data class LoginOutRoomModel(
        @PrimaryKey(autoGenerate = true) var roomTableId: Int,
        var tok: String? = null,
        var tccodice: String? = null,
        var tcdescri: String? = null,
        var config: Conf? = null,
        var errTitle: String? = null,
        var errDetail: String? = null,
        var errStatusCode: String? = null,
        var aziendeColl: List<AziendaRif>? = null
) {
    /**
     * The arguments are positional and follow LoginOut's constructor order, which puts aziendeColl
     * before the err fields, unlike the field order here.
     */
    fun toApiModel(): LoginOut = LoginOut(tok, tccodice, tcdescri, config, aziendeColl, errTitle, errDetail, errStatusCode)

    companion object
}
