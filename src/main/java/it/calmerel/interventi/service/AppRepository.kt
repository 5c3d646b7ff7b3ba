/*
 * Single entry point of the app's data, joining the Room DAO, the Retrofit client and the settings
 * store. Backend calls go through call, which turns an exception or a refusal into a Resource.
 * Screens read the Flows and local lookups, save changes with saveItem and queue them with
 * enqueue; SyncManager later sends the queue under syncLock and refreshes the tables. Reports in
 * progress are kept as JSON in the edit table by saveChiamataEdit and read back by getEditItem.
 */
package it.calmerel.interventi.service

import android.content.Context
import androidx.room.Room
import com.google.gson.JsonObject
import dagger.hilt.android.qualifiers.ApplicationContext
import it.calmerel.interventi.App
import it.calmerel.interventi.data.CodaCosa
import it.calmerel.interventi.data.CodaRoom
import it.calmerel.interventi.data.DomainRoom
import it.calmerel.interventi.data.EditItem
import it.calmerel.interventi.data.ErrorState
import it.calmerel.interventi.data.Resource
import it.calmerel.interventi.data.SERVER_URL
import it.calmerel.interventi.data.UiDataModel
import it.calmerel.interventi.data.getDataStore
import it.calmerel.interventi.data.serialeCalcolato
import it.calmerel.interventi.infrastructure.Serializer
import it.calmerel.interventi.models.ChiamateOut
import it.calmerel.interventi.models.Chiusure
import it.calmerel.interventi.models.ManProg
import it.calmerel.interventi.models.RapportinoInput
import it.calmerel.interventi.models.TokenAddInput
import it.calmerel.interventi.models.room.MagazziniRoomModel
import it.calmerel.interventi.models.room.OutputChiamateRoomModel
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

/** The local data (Room), the settings and the backend, for every ViewModel. */
@Singleton
class AppRepository @Inject constructor(@ApplicationContext private val context: Context) {

    val db: AppDao = Room.databaseBuilder(context, AppDatabase::class.java, "interventi.db").build().dao()

    /** Every call goes to the server address of the settings, with the technician's token. */
    val apiProvider: ApiProvider = Retrofit.Builder()
        .baseUrl("http://localhost/")
        .client(OkHttpClient.Builder().addInterceptor { chain ->
            val server = runBlocking { getDataStore(context).data.first()[SERVER_URL] }?.trim()
                ?.let { if (it.endsWith("/")) it else "$it/" }?.toHttpUrlOrNull()
                ?: throw IOException("Indirizzo del server non configurato")
            // The server address is read from the settings on every request, so a change applies
            // to the next call; when the address is missing, the IOException thrown above reaches
            // call() and is reported as a connection error.
            val request = chain.request()
            // A trailing slash is added before resolving so that the last path segment is kept: a
            // server set to .../app with the path api/chiamate gives .../app/api/chiamate, while
            // without the slash resolve would drop app.
            val url = server.resolve(request.url.encodedPath.removePrefix("/") + (request.url.encodedQuery?.let { "?$it" } ?: ""))!!
            val builder = request.newBuilder().url(url)
            // Read on each request; when no token is held, the request goes out without the
            // header.
            App.instance.token.value?.tok?.let { builder.header("Authorization", "Bearer $it") }
            chain.proceed(builder.build())
        }.build())
        .addConverterFactory(GsonConverterFactory.create(Serializer.gson))
        .build()
        .create(ApiProvider::class.java)

    /** One sync at a time, so no action is sent twice. */
    val syncLock = Mutex()

    /** Runs a call and turns its outcome into a Resource: the body, or what went wrong. */
    suspend fun <T> call(block: suspend ApiProvider.() -> Response<T>): Resource<T> = try {
        // Only IOException is caught, which covers connection failures and the missing server
        // address; other exceptions reach the caller.
        toResource(apiProvider.block())
    } catch (e: IOException) {
        Timber.e(e)
        // connectionError is what makes SyncManager stop and keep the queue.
        Resource.error(ErrorState(connectionError = true, message = e.message))
    }

    private fun <T> toResource(response: Response<T>): Resource<T> {
        // Any 2xx status counts as success, even with no body, so data may be null.
        if (response.isSuccessful) return Resource.success(response.body())
        val err = try {
            // An error body that is absent or not a JSON object leaves err null, and the HTTP
            // reason phrase becomes the message.
            Serializer.gson.fromJson(response.errorBody()?.string(), JsonObject::class.java)
        } catch (e: Exception) {
            null
        }
        // For example, a 409 whose body has err_title T and err_detail D becomes status 409,
        // message T, detail D.
        return Resource.error(
            ErrorState(
                status = response.code(),
                message = err?.get("err_title")?.asString ?: response.message(),
                detail = err?.get("err_detail")?.asString,
            )
        )
    }

    /**
     * The outcome is dropped, so the caller never learns of a refused registration.
     */
    suspend fun apiPoloTokenAddPost(token: String, tok: String?) {
        call { tokenAdd(TokenAddInput(token, tok)) }
    }

    fun observeChiamate(): Flow<List<ChiamateOut>> = db.observeChiamate().map { l -> l.mapNotNull { it.chiamateOut } }

    fun observeManutenzioni(): Flow<List<ManProg>> = db.observeManutenzioni().map { l -> l.map { it.manprog } }

    /** The local item of that seriale, call or maintenance job. */
    suspend fun getItem(seriale: String): UiDataModel? =
        db.getChiamate().firstOrNull { it.chiamateOut?.chserial == seriale }?.let { UiDataModel(it.chiamateOut) }
            ?: db.getManutenzioni().firstOrNull { it.seriale == seriale }?.let { UiDataModel(manprog = it.manprog) }

    /** Stores the item's new state locally, replacing the old one. */
    suspend fun saveItem(chiamata: ChiamateOut?, manprog: ManProg?) {
        // Calls are matched by chserial in Kotlin. Copying the found row keeps its key so that the
        // upsert replaces it; otherwise a new row with id 0 is written.
        chiamata?.let { c ->
            val row = db.getChiamate().firstOrNull { it.chiamateOut?.chserial == c.chserial }
            db.upsertChiamata(row?.copy(chiamateOut = c) ?: OutputChiamateRoomModel(0, chiamateOut = c))
        }
        // Keyed with serialeCalcolato, the same key download uses, so a closed job replaces its
        // downloaded row.
        manprog?.let { db.upsertManutenzione(ManProgRoom(serialeCalcolato(it), it)) }
    }

    /** Queues an action for the sync, after the ones already queued. */
    suspend fun enqueue(cosa: CodaCosa, item: UiDataModel, input: RapportinoInput? = null) {
        // The item's call and job are stored in the row as they are now, and SyncManager builds
        // the request from these copies.
        db.upsertCoda(CodaRoom(cosa, item.seriale(), item.chiamate, item.manprog, input = input))
    }

    /** The report being edited for that item, or a new one from the local item. */
    suspend fun getEditItem(serial: String): EditItem {
        // An item missing locally still gets a report, built on a ChiamateOut that carries only
        // the serial.
        val item = getItem(serial) ?: UiDataModel(ChiamateOut(chserial = serial))
        val stored = db.getEdit(serial)?.let { Serializer.gson.fromJson(it.json, StoredEdit::class.java) }
        return if (stored != null) {
            // A saved draft wins over the local item; componenti is restored after construction.
            EditItem(item, stored.input, stored.svg).apply { componenti = stored.componenti }
        } else {
            // A new report starts with the call fee and travel costs taken from the item, and
            // everything else null.
            EditItem(item, RapportinoInput(seriale = serial, dirittoChiamata = item.chiamata(), speseViaggio = item.speViaggio()))
        }
    }

    suspend fun saveChiamataEdit(edit: EditItem) {
        val stored = StoredEdit(edit.input, edit.svg, edit.componenti)
        db.upsertEdit(EditRoom(edit.data.seriale(), Serializer.gson.toJson(stored)))
    }

    /**
     * Gson writes these field names as the JSON keys, so renaming one stops older drafts from
     * filling it.
     */
    private class StoredEdit(val input: RapportinoInput, val svg: String?, val componenti: List<it.calmerel.interventi.models.Componente>?)

    suspend fun getChiusure(): List<Chiusure> = db.getChiusure().map { it.toApiModel() }

    suspend fun getDomainStatoImpianto(): ArrayList<DomainRoom> = ArrayList(db.getDominio(STATO_IMPIANTO))
    suspend fun getDomainEsito(): ArrayList<DomainRoom> = ArrayList(db.getDominio(ESITO))
    suspend fun getDomainCauPag(): ArrayList<DomainRoom> = ArrayList(db.getDominio(CAUSALI_PAGAMENTO))
    suspend fun getDomainCauRap(): ArrayList<DomainRoom> = ArrayList(db.getDominio(CAUSALI_RAPPORTINO))

    suspend fun getMaga(): ArrayList<MagazziniRoomModel> = ArrayList(db.getMagazzini())

    companion object {
        // These strings are both the dominio path sent to the backend and the dominio column
        // value, so the two must stay the same.
        const val STATO_IMPIANTO = "statoimpianto"
        const val ESITO = "esito"
        const val CAUSALI_PAGAMENTO = "caupag"
        const val CAUSALI_RAPPORTINO = "caurap"
    }
}
