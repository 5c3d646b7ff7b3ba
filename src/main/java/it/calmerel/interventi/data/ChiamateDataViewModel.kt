/*
 * Prepares everything a call-closing screen needs for one call serial. initModel loads closing
 * codes and, only where the matching app config flag is set, the domain and warehouse lists. It
 * then resolves the current warehouse from the data store and loads the edit item. Depending on
 * another flag, it also stamps the start time. Progress and completion go out through
 * initModelResult, and edit may only be read after initModel has assigned it. saveChiamataEdit
 * persists the shared edit object.
 */
package it.calmerel.interventi.data

import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.reflect.TypeToken
import it.calmerel.interventi.App
import it.calmerel.interventi.infrastructure.Serializer
import it.calmerel.interventi.models.Chiusure
import it.calmerel.interventi.models.room.MagazziniRoomModel
import it.calmerel.interventi.service.AppRepository
import it.calmerel.interventi.util.SingleLiveEvent
import it.calmerel.interventi.util.get
import it.calmerel.interventi.util.orFalse
import it.calmerel.interventi.util.toJson
import java.time.LocalDateTime
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

class ChiamateDataViewModel @Inject constructor(
    private val rep: AppRepository
) : ViewModel() {
    lateinit var codiciChiusure: List<Chiusure>
    lateinit var edit: EditItem

    var maga: MagazziniRoomModel? = null

    var lista_cau_rapp: ArrayList<DomainRoom> = arrayListOf()
    var lista_cau_pag: ArrayList<DomainRoom> = arrayListOf()
    var lista_statoimpianto: ArrayList<DomainRoom> = arrayListOf()
    var lista_esito: ArrayList<DomainRoom> = arrayListOf()
    var lista_maga: ArrayList<MagazziniRoomModel> = arrayListOf()

    val initModelResult = SingleLiveEvent<Resource<Boolean>>()

    /**
     * Loading is done once per ViewModel: when codiciChiusure is already set, later calls only
     * post success and keep the existing lists and edit.
     */
    fun initModel(serial: String) = viewModelScope.launch {
        if (::codiciChiusure.isInitialized) {
            initModelResult.postValue(Resource.success(true))
            return@launch
        }
        initModelResult.postValue(Resource.loading(null))

        codiciChiusure = rep.getChiusure()
        if (App.instance.appConfig.statoFinale.orFalse()) {
            lista_statoimpianto = rep.getDomainStatoImpianto()
        }
        if (App.instance.appConfig.esitoIntervento.orFalse()) {
            lista_esito = rep.getDomainEsito()
        }
        if (App.instance.appConfig.tipoPagamento.orFalse()) {
            lista_cau_pag = rep.getDomainCauPag()
        }
        if (App.instance.appConfig.causale.orFalse()) {
            lista_cau_rapp = rep.getDomainCauRap()
        }
        if (App.instance.appConfig.materiali.orFalse()) {
            lista_maga = rep.getMaga()
        }
        // A stored warehouse JSON wins. If it is blank, the first warehouse in lista_maga is used
        // and saved, so later runs reuse it. With materiali off the list is empty, maga stays null
        // and nothing is stored.
        getDataStore(App.instance).apply {
            val mag = get(USER_MAGA).firstOrNull()

            if (mag.isNullOrBlank()) {
                maga = lista_maga.firstOrNull()
                if (maga != null) {
                    edit {
                        it[USER_MAGA] = maga!!.toJson()
                    }
                }
            } else {
                maga = Serializer.gson.fromJson(mag, object : TypeToken<MagazziniRoomModel>() {}.type)
            }
        }

        edit = rep.getEditItem(serial)
        // The start time is filled only when missing, as unpadded text: 9:05 gives "9" and "5".
        // The end time is cleared only for ACCETTATA. Saving happens only if either changed.
        if (App.instance.appConfig.oraInizioFineAutomatica.orFalse()) {
            // set ora inizio
            // clear ora fine (if status == ACCETTATA)
            // save edit
            var save = false
            if (edit.input.oraIniRapportino == null) {
                val time = LocalDateTime.now()
                edit.input.oraIniRapportino = time.hour.toString()
                edit.input.minIniRapportino = time.minute.toString()
                save = true
            }
            if (edit.data.stato() == ItemStatus.ACCETTATA && edit.input.oraFinRapportino != null) {
                edit.input.oraFinRapportino = null
                edit.input.minFinRapportino = null
                save = true
            }
            if (save) {
                // The save runs in its own coroutine and is not awaited, so success may be posted
                // before it finishes.
                saveChiamataEdit()
            }
        }

        initModelResult.postValue(Resource.success(true))
    }

    fun saveChiamataEdit() = viewModelScope.launch {
        rep.saveChiamataEdit(edit)
    }

    /**
     * Reading edit before initModel assigns it throws, so callers can check here first.
     */
    fun isEditInitialized() = ::edit.isInitialized
}
