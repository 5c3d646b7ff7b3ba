/*
 * View models that sit between the screens and AppRepository. Server calls follow one pattern:
 * post a loading Resource, run the call through rep.call, save a successful item locally where
 * needed, then post the result. Accepting, refusing and closing work offline first. They change
 * the stored item at once and add queue rows, and SyncManager sends those rows in order later.
 * Releasing and creating a call need the server, so local data changes only after it answers.
 */
package it.calmerel.interventi.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import it.calmerel.interventi.App
import it.calmerel.interventi.models.ChiamataRifiutaInput
import it.calmerel.interventi.models.ChiamataRilasciaInput
import it.calmerel.interventi.models.ChiamateAccettaInput
import it.calmerel.interventi.models.ChiamateOut
import it.calmerel.interventi.models.ChiamataInserisciInput
import it.calmerel.interventi.models.Componente
import it.calmerel.interventi.models.Impianto
import it.calmerel.interventi.models.LoginModel
import it.calmerel.interventi.models.LoginOut
import it.calmerel.interventi.models.ManProg
import it.calmerel.interventi.models.ManutenzioneInput
import it.calmerel.interventi.models.OutputRicerca
import it.calmerel.interventi.models.RapportinoInput
import it.calmerel.interventi.models.Saldiart
import it.calmerel.interventi.models.StoImpOut
import it.calmerel.interventi.service.AppRepository
import it.calmerel.interventi.service.LoginRequest
import it.calmerel.interventi.service.NetworkMonitoring
import it.calmerel.interventi.service.SyncManager
import it.calmerel.interventi.util.SingleLiveEvent
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Posts a loading state and then the login result.
 */
class LoginViewModel @Inject constructor(private val rep: AppRepository) : ViewModel() {
    val login = SingleLiveEvent<Resource<LoginOut>>()

    fun login(model: LoginModel) = viewModelScope.launch {
        login.value = Resource.loading(null)
        val res = rep.call { LoginRequest(rep, model).send() }
        // The flags are replaced before the result is posted, so observers of login already see
        // the new config. A success without config resets the flags to a fresh Conf instead of
        // keeping the previous technician's.
        if (res.status == Status.SUCCESS) App.instance.appConfig = res.data?.config ?: it.calmerel.interventi.models.Conf()
        login.value = res
    }
}

class AppViewModel @Inject constructor(
    val rep: AppRepository,
    private val net: NetworkMonitoring,
) : ViewModel() {
    /** Sends the queue and refreshes the local data, when online and signed in. */
    fun syncData() = viewModelScope.launch {
        // Does nothing when offline or when no technician is logged in. The queue then waits for a
        // later call.
        if (net.isConnected() && App.instance.token.value != null) SyncManager(rep).sync()
    }
}

class FilterViewModel @Inject constructor() : ViewModel() {
    /**
     * Starts with no box checked, which shows every status.
     */
    val statusFilter = MutableLiveData(StatusFilter())
}

class ChiamateViewModel @Inject constructor(private val rep: AppRepository) : ViewModel() {
    val chiamataAccettaResult = SingleLiveEvent<Resource<Boolean>>()
    val chiamataRifiutaResult = SingleLiveEvent<Resource<Boolean>>()
    val chiamataRilasciaResult = SingleLiveEvent<Resource<ChiamateOut>>()
    val manutenzioneAccettaResult = SingleLiveEvent<Resource<Boolean>>()
    val manutenzioneRilasciaResult = SingleLiveEvent<Resource<ManProg>>()
    val altreManDaAccetareResult = SingleLiveEvent<Resource<List<UiDataModel>>>()
    val chiamatachiamataChiudiResult = SingleLiveEvent<Resource<ChiamateOut>>()
    val manutenzioneChiudiResult = SingleLiveEvent<Resource<ManProg>>()
    val eliminaCodaResult = SingleLiveEvent<Resource<Boolean>>()
    val byImpiantoResult = SingleLiveEvent<Resource<List<UiDataModel>>>()
    val apiPoloRicercaCommessaImpiantoGet = SingleLiveEvent<Resource<List<OutputRicerca>?>>()
    val apiPoloChiamataInserisciPost = SingleLiveEvent<Resource<ChiamateOut?>>()

    fun listaCoda(): Flow<List<CodaRoom>> = rep.db.observeCoda()

    fun listaChiamate(): Flow<List<ChiamateOut>> = rep.observeChiamate()

    fun listaManutenzioni(): Flow<List<ManProg>> = rep.observeManutenzioni()

    /**
     * Both sides are trimmed, the item's code by codiceImpianto and the argument here, so codes
     * with and without surrounding spaces match.
     */
    fun observeChiamateByImpianto(impianto: String): Flow<List<UiDataModel>> =
        listaChiamate().map { l -> l.map { UiDataModel(it) }.filter { it.codiceImpianto() == impianto.trim() } }

    fun observeManutenzioniByImpianto(impianto: String): Flow<List<UiDataModel>> =
        listaManutenzioni().map { l -> l.map { UiDataModel(manprog = it) }.filter { it.codiceImpianto() == impianto.trim() } }

    /**
     * Finds the call by idx among the locally stored rows. Returns null when the call is not
     * stored, and the callers then post nothing.
     */
    private suspend fun chiamata(idx: Int) = rep.db.getChiamate().mapNotNull { it.chiamateOut }.firstOrNull { it.idx == idx }

    /**
     * Matches mpserial and mprownum exactly, without trimming.
     */
    private suspend fun manutenzione(input: ManutenzioneInput) = rep.db.getManutenzioni().map { it.manprog }
        .firstOrNull { it.mpserial == input.mpserial && it.mprownum == input.mprownum }

    /** Changes the item's state at once and queues the action for the sync. */
    private fun applica(result: MutableLiveData<Resource<Boolean>>, cosa: CodaCosa, stato: String, c: ChiamateOut?, m: ManProg?) =
        viewModelScope.launch {
            // The state is set on the objects before saveItem and enqueue, so both receive the
            // item already in its new state.
            c?.stato = stato
            m?.stato = stato
            rep.saveItem(c, m)
            rep.enqueue(cosa, UiDataModel(c, m))
            // Success here means stored and queued locally, not confirmed by the server.
            result.value = Resource.success(true)
        }

    fun chiamataAccetta(input: ChiamateAccettaInput) = viewModelScope.launch {
        // applica launches its own coroutine, so this one ends right after the lookup.
        chiamata(input.idx)?.let { applica(chiamataAccettaResult, CodaCosa.CHIAMATA_ACCETTA, "ACCETTATA", it, null) }
    }

    fun chiamataRifiuta(input: ChiamataRifiutaInput) = viewModelScope.launch {
        chiamata(input.idx)?.let { applica(chiamataRifiutaResult, CodaCosa.CHIAMATA_RIFIUTA, "RIFIUTATA", it, null) }
    }

    fun manutenzioneAccetta(input: ManutenzioneInput) = viewModelScope.launch {
        manutenzione(input)?.let { applica(manutenzioneAccettaResult, CodaCosa.MANUTENZIONE_ACCETTA, "ACCETTATA", null, it) }
    }

    /**
     * Releasing has no queued kind: it needs the server, and the local item follows its answer.
     * The queue goes first, so that the server knows of an accept still waiting there.
     */
    fun chiamataRilascia(input: ChiamataRilasciaInput) = viewModelScope.launch {
        chiamataRilasciaResult.value = Resource.loading(null)
        SyncManager(rep).sync()
        val res = rep.call { chiamataRilascia(input) }
        // Only a successful answer replaces the local call with the server's copy. On error the
        // local item stays as it was.
        if (res.status == Status.SUCCESS) rep.saveItem(res.data, null)
        chiamataRilasciaResult.value = res
    }

    fun manutenzioneRilascia(input: ManutenzioneInput) = viewModelScope.launch {
        manutenzioneRilasciaResult.value = Resource.loading(null)
        SyncManager(rep).sync()
        val res = rep.call { manutenzioneRilascia(input) }
        if (res.status == Status.SUCCESS) rep.saveItem(null, res.data)
        manutenzioneRilasciaResult.value = res
    }

    /** The maintenance jobs of that plant still to accept. */
    fun altreManDaAccetare(codiceImpianto: String) = viewModelScope.launch {
        // Reads only local data, so it works offline.
        val list = rep.db.getManutenzioni().map { UiDataModel(manprog = it.manprog) }
            .filter { it.codiceImpianto() == codiceImpianto.trim() && it.stato() == ItemStatus.DA_ACCETTARE }
        altreManDaAccetareResult.value = Resource.success(list)
    }

    /** Closes the report: the item is CHIUSO at once, the report and then its buono wait for the sync. */
    fun chiamatachiamataChiudi(input: RapportinoInput) = viewModelScope.launch {
        // The item is looked up by the report's seriale. If the item is not stored or holds no
        // call, nothing changes and no result is posted.
        val item = rep.getItem(input.seriale.orEmpty())?.chiamate ?: return@launch
        // The stored object itself is marked closed, then saved and queued by chiudi.
        item.stato = "CHIUSO"
        chiudi(UiDataModel(item), input)
        chiamatachiamataChiudiResult.value = Resource.success(item)
    }

    fun manutenzioneChiudi(input: RapportinoInput) = viewModelScope.launch {
        val item = rep.getItem(input.seriale.orEmpty())?.manprog ?: return@launch
        item.stato = "CHIUSO"
        chiudi(UiDataModel(manprog = item), input)
        manutenzioneChiudiResult.value = Resource.success(item)
    }

    private suspend fun chiudi(item: UiDataModel, input: RapportinoInput) {
        rep.saveItem(item.chiamate, item.manprog)
        // The kind of close follows the item's kind. Both kinds are followed by the same buono
        // upload.
        val cosa = if (item.modelType == DataType.CHIAMATE) CodaCosa.CHIAMATA_CHIUDI else CodaCosa.MANUTENZIONE_CHIUDI
        // The report is queued before its buono upload, so an in-order sync closes the item before
        // the buono is sent.
        rep.enqueue(cosa, item, input)
        rep.enqueue(CodaCosa.UPLOAD_BUONO, item)
    }

    /** Deletes the queued action, or with forzaElimina every action of the same item. */
    fun eliminaCoda(coda: CodaRoom, forzaElimina: Boolean) = viewModelScope.launch {
        // deleteCodaLink targets every row whose link is this item's seriale, for example both the
        // close and the buono upload of one report.
        if (forzaElimina) rep.db.deleteCodaLink(coda.link) else rep.db.deleteCoda(coda.id)
        eliminaCodaResult.value = Resource.success(true)
    }

    /** The local calls and maintenance jobs on that plant. */
    fun byImpianto(code: String) = viewModelScope.launch {
        // Calls come first, then jobs. Stored rows without a chiamateOut are skipped.
        val all = rep.db.getChiamate().mapNotNull { it.chiamateOut }.map { UiDataModel(it) } +
            rep.db.getManutenzioni().map { UiDataModel(manprog = it.manprog) }
        byImpiantoResult.value = Resource.success(all.filter { it.codiceImpianto() == code.trim() })
    }

    fun apiPoloRicercaCommessaImpiantoGet(
        tipo: Int,
        cliSearch: String? = null,
        commSearch: String? = null,
        impiantoSearch: String? = null,
        indirizzoSearch: String? = null,
    ) = viewModelScope.launch {
        apiPoloRicercaCommessaImpiantoGet.value = Resource.loading(null)
        val res = rep.call { ricerca(tipo, cliSearch, commSearch, impiantoSearch, indirizzoSearch) }
        // Rebuilt as a new Resource to fit the LiveData's nullable-list type. Status, data and
        // error are unchanged.
        apiPoloRicercaCommessaImpiantoGet.value = Resource(res.status, res.data, res.error)
    }

    /** Creates the call on the server and keeps it locally. */
    fun apiPoloChiamataInserisciPost(codice_impianto: String, codiceCommessa: String?) = viewModelScope.launch {
        apiPoloChiamataInserisciPost.value = Resource.loading(null)
        val res = rep.call { chiamataInserisci(ChiamataInserisciInput(codice_impianto, codiceCommessa)) }
        if (res.status == Status.SUCCESS) rep.saveItem(res.data, null)
        apiPoloChiamataInserisciPost.value = Resource(res.status, res.data, res.error)
    }
}

class ArticoliDataViewModel @Inject constructor(private val rep: AppRepository) : ViewModel() {
    val composizioneImpianto = MutableLiveData<Resource<List<Componente>?>?>()
    val apiPoloSaldiArticoloGet = MutableLiveData<Resource<List<Saldiart>>>()

    fun composizioneImpianto(codiceImpianto: String) = viewModelScope.launch {
        composizioneImpianto.value = Resource.loading(null)
        val res = rep.call { composizioneImpianto(codiceImpianto) }
        composizioneImpianto.value = Resource(res.status, res.data, res.error)
    }

    fun apiPoloSaldiArticoloGet(codcli: String, codmag: String, codlst: String? = null, descrizione: String? = null, codmat: String? = null) =
        viewModelScope.launch {
            apiPoloSaldiArticoloGet.value = Resource.loading(null)
            // The result of the call replaces the loading state directly.
            apiPoloSaldiArticoloGet.value = rep.call { saldiArticolo(codcli, codmag, codlst, descrizione, codmat) }
        }
}

class StoricoDataViewModel @Inject constructor(private val rep: AppRepository) : ViewModel() {
    val storicoImpiantoResult = MutableLiveData<Resource<List<StoImpOut>>>()
    val storicoInterventiResult = MutableLiveData<Resource<List<StoImpOut>>>()

    fun storicoImpianto(codimp: String) = viewModelScope.launch {
        storicoImpiantoResult.value = Resource.loading(null)
        storicoImpiantoResult.value = rep.call { storicoImpianto(codimp) }
    }

    fun storicoInterventi(codimp: String, soloMiei: Boolean) = viewModelScope.launch {
        storicoInterventiResult.value = Resource.loading(null)
        storicoInterventiResult.value = rep.call { storicoInterventi(codimp, soloMiei) }
    }
}

class ImpiantiViewModel @Inject constructor(private val rep: AppRepository) : ViewModel() {
    val impiantiResult = SingleLiveEvent<Resource<List<Impianto>?>>()

    fun impianti(codice: String, indirizzo: String) = viewModelScope.launch {
        impiantiResult.value = Resource.loading(null)
        val res = rep.call { impianti(codice, indirizzo) }
        impiantiResult.value = Resource(res.status, res.data, res.error)
    }
}

class TimeSheetViewModel @Inject constructor(val rep: AppRepository) : ViewModel() {
    /**
     * Holds the entry being edited across screens. It is a plain var, not observable.
     */
    var edit: TimeSheetItem? = null
    val timbraturaResult = SingleLiveEvent<Resource<Boolean>>()
}

/** The item's other data ("altri"), as key/value rows. */
class AltroDataViewModel @Inject constructor(private val rep: AppRepository) : ViewModel() {
    fun altri(seriale: String): LiveData<List<KeyValueItem>> = liveData {
        // Emits once. A missing item or an item without altri gives an empty list.
        emit(rep.getItem(seriale)?.altri().orEmpty().map { KeyValueItem(it.key, it.value) })
    }
}

/** The customer record, from the server. */
class AnagraficaDataViewModel @Inject constructor(private val rep: AppRepository) : ViewModel() {
    val anagraficaResult = SingleLiveEvent<Resource<List<KeyValueItem>>>()

    fun anagrafica(codcli: String) = viewModelScope.launch {
        anagraficaResult.value = Resource.loading(null)
        val res = rep.call { anagrafica(codcli) }
        // Each map entry becomes a KeyValueItem row. Null data stays null, with the same status
        // and error.
        anagraficaResult.value = Resource(res.status, res.data?.map { KeyValueItem(it.key, it.value) }, res.error)
    }
}
