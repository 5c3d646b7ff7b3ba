/*
 * Retrofit description of the backend: each suspend method returns the raw Response, so an HTTP
 * error status does not throw, and AppRepository.call decides success from the code. Paths carry
 * no leading slash because the interceptor in AppRepository resolves them against the server
 * address from the settings. The calls fall into login and token registration, the lists
 * SyncManager downloads, the actions on calls and maintenance jobs that answer with the updated
 * item, and lookups used while filling a report.
 */
package it.calmerel.interventi.service

import it.calmerel.interventi.data.Timbratura
import it.calmerel.interventi.models.ChiamataInserisciInput
import it.calmerel.interventi.models.ChiamataRifiutaInput
import it.calmerel.interventi.models.ChiamataRilasciaInput
import it.calmerel.interventi.models.ChiamateAccettaInput
import it.calmerel.interventi.models.ChiamateOut
import it.calmerel.interventi.models.Chiusure
import it.calmerel.interventi.models.ComboItem
import it.calmerel.interventi.models.Commessa
import it.calmerel.interventi.models.Componente
import it.calmerel.interventi.models.Impianto
import it.calmerel.interventi.models.LoginModel
import it.calmerel.interventi.models.LoginOut
import it.calmerel.interventi.models.ManProg
import it.calmerel.interventi.models.ManutenzioneInput
import it.calmerel.interventi.models.OutputChiamate
import it.calmerel.interventi.models.OutputRicerca
import it.calmerel.interventi.models.RapportinoInput
import it.calmerel.interventi.models.Saldiart
import it.calmerel.interventi.models.StoImpOut
import it.calmerel.interventi.models.TokenAddInput
import it.calmerel.interventi.models.room.MagazziniRoomModel
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/** The backend's calls; every call but login carries the bearer token. */
interface ApiProvider {
    @POST("api/login")
    suspend fun login(@Body model: LoginModel): Response<LoginOut>

    /**
     * Only the status matters; apiPoloTokenAddPost ignores the outcome.
     */
    @POST("api/token")
    suspend fun tokenAdd(@Body input: TokenAddInput): Response<Unit>

    /**
     * This and the next four lists are what SyncManager.download fetches before replacing the
     * local tables.
     */
    @GET("api/chiamate")
    suspend fun chiamate(): Response<List<OutputChiamate>>

    @GET("api/manutenzioni")
    suspend fun manutenzioni(): Response<List<ManProg>>

    @GET("api/chiusure")
    suspend fun chiusure(): Response<List<Chiusure>>

    /**
     * dominio is one of the four names in AppRepository's companion, and the items are stored
     * under that same name.
     */
    @GET("api/domini/{dominio}")
    suspend fun dominio(@Path("dominio") dominio: String): Response<List<ComboItem>>

    @GET("api/magazzini")
    suspend fun magazzini(): Response<List<MagazziniRoomModel>>

    /**
     * Accept, refuse and release answer with the call as it now stands.
     */
    @POST("api/chiamate/accetta")
    suspend fun chiamataAccetta(@Body input: ChiamateAccettaInput): Response<ChiamateOut>

    @POST("api/chiamate/rifiuta")
    suspend fun chiamataRifiuta(@Body input: ChiamataRifiutaInput): Response<ChiamateOut>

    @POST("api/chiamate/rilascia")
    suspend fun chiamataRilascia(@Body input: ChiamataRilasciaInput): Response<ChiamateOut>

    /**
     * Sends the whole report; on success the sync saves the returned call locally.
     */
    @POST("api/chiamate/chiudi")
    suspend fun chiamataChiudi(@Body input: RapportinoInput): Response<ChiamateOut>

    @POST("api/chiamate/inserisci")
    suspend fun chiamataInserisci(@Body input: ChiamataInserisciInput): Response<ChiamateOut>

    /**
     * Maintenance jobs are named by mpserial and mprownum, and the answer is the updated job.
     */
    @POST("api/manutenzioni/accetta")
    suspend fun manutenzioneAccetta(@Body input: ManutenzioneInput): Response<ManProg>

    @POST("api/manutenzioni/rilascia")
    suspend fun manutenzioneRilascia(@Body input: ManutenzioneInput): Response<ManProg>

    @POST("api/manutenzioni/chiudi")
    suspend fun manutenzioneChiudi(@Body input: RapportinoInput): Response<ManProg>

    /**
     * name travels in the query string and the file as the single multipart part.
     */
    @Multipart
    @POST("api/buono")
    suspend fun uploadBuono(@Query("name") name: String, @Part file: MultipartBody.Part): Response<Unit>

    @POST("api/timbrature")
    suspend fun timbraturaChiudi(@Body input: Timbratura): Response<Unit>

    @GET("api/commesse")
    suspend fun commesse(): Response<List<Commessa>>

    @GET("api/impianti")
    suspend fun impianti(@Query("codice") codice: String, @Query("indirizzo") indirizzo: String): Response<List<Impianto>>

    @GET("api/impianti/{codimp}/storico")
    suspend fun storicoImpianto(@Path("codimp") codimp: String): Response<List<StoImpOut>>

    @GET("api/impianti/{codimp}/interventi")
    suspend fun storicoInterventi(@Path("codimp") codimp: String, @Query("soloMiei") soloMiei: Boolean): Response<List<StoImpOut>>

    @GET("api/impianti/{codimp}/composizione")
    suspend fun composizioneImpianto(@Path("codimp") codimp: String): Response<List<Componente>>

    /**
     * Retrofit leaves out a query parameter whose value is null, so the nullable filters may be
     * omitted, while codcli and codmag are always sent.
     */
    @GET("api/saldi")
    suspend fun saldiArticolo(
        @Query("codcli") codcli: String,
        @Query("codmag") codmag: String,
        @Query("codlst") codlst: String?,
        @Query("descrizione") descrizione: String?,
        @Query("codmat") codmat: String?,
    ): Response<List<Saldiart>>

    /**
     * The Kotlin parameter names differ from the query keys; only the keys in the annotations
     * reach the server.
     */
    @GET("api/ricerca")
    suspend fun ricerca(
        @Query("tipo") tipo: Int,
        @Query("cliente") cliSearch: String?,
        @Query("commessa") commSearch: String?,
        @Query("impianto") impiantoSearch: String?,
        @Query("indirizzo") indirizzoSearch: String?,
    ): Response<List<OutputRicerca>>

    /**
     * The answer is a flat JSON object mapping label to value.
     */
    @GET("api/clienti/{codcli}")
    suspend fun anagrafica(@Path("codcli") codcli: String): Response<Map<String, String>>
}
