/*
 * sync holds syncLock for the whole pass and sends each queued row through send, which picks one
 * backend call by the row's kind. It reaches download only when nothing stopped the pass. download
 * fetches every list first and writes them with replaceAll only if all succeeded, so a partial
 * answer never replaces the local data.
 */
package it.calmerel.interventi.service

import it.calmerel.interventi.data.CodaCosa
import it.calmerel.interventi.data.CodaRoom
import it.calmerel.interventi.data.DomainRoom
import it.calmerel.interventi.data.ErrorState
import it.calmerel.interventi.data.Resource
import it.calmerel.interventi.data.Status
import it.calmerel.interventi.data.serialeCalcolato
import it.calmerel.interventi.models.ChiamataRifiutaInput
import it.calmerel.interventi.models.ChiamateAccettaInput
import it.calmerel.interventi.models.ManutenzioneInput
import it.calmerel.interventi.util.orDefault
import kotlinx.coroutines.sync.withLock

/**
 * Sends the queue in order, then downloads the technician's data. An action the server takes is
 * deleted; one it refuses stays with the server's message, and the later actions of the same item
 * wait behind it. Without a connection, or with an expired session, the sync stops and everything
 * stays queued.
 */
class SyncManager(private val rep: AppRepository) {

    suspend fun sync(): Boolean = rep.syncLock.withLock {
        // Links refused in this pass: for example, if accepting a call is refused, its queued
        // close is skipped now but stays queued for the next sync.
        val refused = mutableSetOf<String>()
        for (coda in rep.db.getCoda()) {
            if (coda.link in refused) continue
            val res = send(coda)
            when {
                res.status == Status.SUCCESS -> rep.db.deleteCoda(coda.id)
                // Returning here skips download too; rows already sent stay deleted, and the
                // current one stays queued.
                res.error?.connectionError == true || res.error?.status in listOf(401, 403) -> return false
                else -> {
                    refused += coda.link
                    // Message and detail joined with a colon, or just one of them when the other
                    // is null.
                    coda.server_error = listOfNotNull(res.error?.message, res.error?.detail).joinToString(": ")
                    rep.db.upsertCoda(coda)
                }
            }
        }
        return download()
    }

    private suspend fun send(coda: CodaRoom): Resource<*> {
        // Built for every row but used only by the maintenance action.
        val manInput = coda.manprog?.let { ManutenzioneInput(it.mpserial, it.mprownum) }
        return when (coda.cosa) {
            CodaCosa.CHIAMATA_ACCETTA -> rep.call { chiamataAccetta(ChiamateAccettaInput(coda.chiamate?.idx.orDefault(), "")) }
            CodaCosa.CHIAMATA_RIFIUTA -> rep.call { chiamataRifiuta(ChiamataRifiutaInput(coda.chiamate?.idx.orDefault())) }
            CodaCosa.MANUTENZIONE_ACCETTA -> rep.call { manutenzioneAccetta(manInput!!) }
            // The returned call is saved at once, so the local list shows it closed before the
            // download.
            CodaCosa.CHIAMATA_CHIUDI -> rep.call { chiamataChiudi(coda.input!!) }.also {
                if (it.status == Status.SUCCESS) rep.saveItem(it.data, null)
            }
            CodaCosa.MANUTENZIONE_CHIUDI -> rep.call { manutenzioneChiudi(coda.input!!) }.also {
                if (it.status == Status.SUCCESS) rep.saveItem(null, it.data)
            }
            // Exceptions other than IOException from the upload become a plain refusal here, so
            // the row keeps the message and the sync goes on.
            CodaCosa.UPLOAD_BUONO -> try {
                rep.call { BuonoUploader(coda, rep).upload() }
            } catch (e: Exception) {
                Resource.error<Unit>(ErrorState(message = e.message))
            }
            CodaCosa.TIMBRATURA_CHIUDI -> rep.call { timbraturaChiudi(coda.timbratura!!) }
        }
    }

    private suspend fun download(): Boolean {
        // The calls run one after another, the four domain lists included.
        val chiamate = rep.call { chiamate() }
        val manutenzioni = rep.call { manutenzioni() }
        val chiusure = rep.call { chiusure() }
        val domini = listOf(AppRepository.STATO_IMPIANTO, AppRepository.ESITO, AppRepository.CAUSALI_PAGAMENTO, AppRepository.CAUSALI_RAPPORTINO)
            .map { d -> d to rep.call { dominio(d) } }
        val magazzini = rep.call { magazzini() }
        val all = listOf(chiamate, manutenzioni, chiusure, magazzini) + domini.map { it.second }
        if (all.any { it.status != Status.SUCCESS }) return false
        rep.db.replaceAll(
            chiamate.data.orEmpty().map { it.toRoomModel() },
            manutenzioni.data.orEmpty().map { ManProgRoom(serialeCalcolato(it), it) },
            chiusure.data.orEmpty().map { it.toRoomModel() },
            domini.flatMap { (d, r) -> r.data.orEmpty().map { DomainRoom(d, it.chiave.orEmpty(), it.valore) } },
            magazzini.data.orEmpty(),
        )
        return true
    }
}
