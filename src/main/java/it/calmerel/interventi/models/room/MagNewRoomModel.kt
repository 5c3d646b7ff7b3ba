/*
 * Persists a MagNew record as a Room entity with a generated key, and converts it back to MagNew
 * for the API layer.
 */
package it.calmerel.interventi.models.room

import androidx.room.Entity
import androidx.room.PrimaryKey
import it.calmerel.interventi.models.MagNew

/**
 * Because of autoGenerate, inserting a row with roomTableId 0 lets Room assign the next id.
 */
@Entity
data class MagNewRoomModel(
        @PrimaryKey(autoGenerate = true) var roomTableId: Int,
        var serialeRapportino: String? = null,
        var riga: Int? = null,
        var magazzino: String? = null,
        var articolo: String? = null,
        var tipoMovimento: String? = null,
        var quantita: Double? = null,
        var prezzo: Double? = null,
        var codiceTecnico: String? = null,
        var generato: String? = null,
        var codlotto: String? = null,
        var matricola: String? = null,
        var descArt: String? = null,
        var cprownum: Int? = null,
        var codimp: String? = null,
        var note: String? = null,
        var cpccchk: String? = null
) {
    /**
     * Fields are passed positionally in declared order, minus roomTableId, so any column change
     * must still match MagNew's constructor.
     */
    fun toApiModel(): MagNew = MagNew(serialeRapportino, riga, magazzino, articolo, tipoMovimento, quantita, prezzo, codiceTecnico,
            generato, codlotto, matricola, descArt, cprownum, codimp, note, cpccchk)

    companion object
}
