/*
 * Uploads the voucher image for one queued entry. It first resolves the call serial and loads the
 * matching edit item, then reads the voucher serial from it. Next it passes the item, with
 * closures, payment causes and outcomes, to PrintUtils.printChiamata, and finally sends the
 * voucher file as a multipart JPEG.
 */
package it.calmerel.interventi.service

import it.calmerel.interventi.data.CodaRoom
import it.calmerel.interventi.data.PrintUtils
import it.calmerel.interventi.data.serialeCalcolato
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.Response

internal class BuonoUploader(
    private val coda: CodaRoom,
    private val repository: AppRepository,
) {
    suspend fun upload(): Response<Unit> {
        // The serial comes from the linked call, or an empty string if its chserial is null;
        // without a call it is derived from manprog, which must then be non-null.
        val chserial = if (coda.chiamate != null) coda.chiamate!!.chserial ?: "" else serialeCalcolato(coda.manprog!!)
        val rowCala = repository.getEditItem(chserial)
        val serialeBuono = rowCala.data.serialeBuono()
        // A blank voucher serial is saved on the queue entry before throwing, so the error message
        // persists and no upload is attempted.
        if (serialeBuono.isNullOrBlank()) {
            coda.server_error = "Seriale buono mancante"
            repository.db.upsertCoda(coda)
            throw Exception(coda.server_error)
        }

        val chius = repository.db.getChiusure()
        val causPay = repository.getDomainCauPag()
        val esiti = repository.getDomainEsito()
        PrintUtils.printChiamata(rowCala, chius.map { it.toApiModel() }, causPay, esiti)

        val file = rowCala.data.fileBuono()
        val requestBody = file.asRequestBody("image/jpeg".toMediaTypeOrNull())
        // The serial 123, for example, gives 123.jpg, used both as the part's file name and as
        // uploadBuono's first argument.
        val buonoUp = "$serialeBuono.jpg"
        val body = MultipartBody.Part.createFormData("files", buonoUp, requestBody)
        return repository.apiProvider.uploadBuono(buonoUp, body)
    }
}
