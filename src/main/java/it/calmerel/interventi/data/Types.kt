/*
 * Shared types of the app: item states and kinds, actions, navigation and status filters, the Room
 * entities for lookup lists and the sync queue, the time-sheet and report-editing models, and the
 * preference keys. Each CodaRoom row carries a snapshot of the object its action needs. Its link
 * ties it to one item, so deleting by link clears that item's whole queue. UiArt lets one row show
 * either a new article or an installed component by trying the nuovo side first for each field.
 */
package it.calmerel.interventi.data

import android.os.Parcelable
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.room.Entity
import androidx.room.PrimaryKey
import it.calmerel.interventi.App
import it.calmerel.interventi.models.ChiamateOut
import it.calmerel.interventi.models.Commessa
import it.calmerel.interventi.models.Componente
import it.calmerel.interventi.models.ManProg
import it.calmerel.interventi.models.RapportinoInput
import it.calmerel.interventi.models.Saldiart
import java.time.LocalDateTime
import kotlinx.parcelize.Parcelize

/** Declaration order is the order of the lists. */
enum class ItemStatus { DA_ACCETTARE, ACCETTATA, CHIUSO, RIFUITATA }

/**
 * UiDataModel picks CHIAMATE or MANUTENZIONI depending on which of its two objects is set.
 */
enum class DataType { CHIAMATE, MANUTENZIONI }

enum class AppAction { ACCETTATA, RIFUITA, STAMPA, CHIUDI, TELEFONO, MAPPA, ALTRO, STORICO_IMPIANTO, STORICO_INTERVENTI, ANAGRAFICA, RILASCIA }

@Parcelize
data class NavFilter(
    val chiamate: Boolean = false,
    val manutenzioni: Boolean = false,
    val impianto: String? = null,
) : Parcelable

@Parcelize
data class KeyValueItem(val key: String, val value: String?) : Parcelable

data class BottomSheetSelectItem(
    val id: String? = null,
    val title: String? = null,
    val iconRes: Int? = null,
    val enabled: Boolean = true,
    var selected: Boolean = false,
)

/** The status checkboxes of the lists; none checked shows every status. */
class StatusFilter(
    var DA_ACCETTARE: Boolean = false,
    var ACCETTATA: Boolean = false,
    var CHIUSO: Boolean = false,
    var RIFUITATA: Boolean = false,
)

/** An entry of a lookup list (stato impianto, esito, pagamento, causale). */
@Entity(tableName = "domini")
data class DomainRoom(
    val dominio: String,
    val chiave: String,
    val valore: String?,
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
)

/**
 * A queued action, sent in order by the sync. link is the seriale of the item it is about, so
 * that an item and all the actions linked to it can be found.
 */
@Entity(tableName = "coda")
data class CodaRoom(
    val cosa: CodaCosa,
    val link: String,
    var chiamate: ChiamateOut? = null,
    var manprog: ManProg? = null,
    var timbratura: Timbratura? = null,
    var input: RapportinoInput? = null,
    var server_error: String? = null,
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
)

/** Times of a time-sheet entry; hours and minutes apart, as the pickers give them. */
@Parcelize
data class Timbratura(
    var commessa: String? = null,
    var oraIni: Int? = null,
    var minIni: Int? = null,
    var oraFin: Int? = null,
    var minFin: Int? = null,
    var oreViaggio: Double? = null,
    var note: String? = null,
    var dataTimbratura: LocalDateTime? = null,
) : Parcelable

@Parcelize
data class TimeSheetItem(
    val timbratura: Timbratura? = null,
    val commessa: Commessa? = null,
    val viaggio: Boolean? = null,
) : Parcelable

/** The report being edited: the item, what the technician entered, the signature, the plant's components. */
data class EditItem(
    val data: UiDataModel,
    val input: RapportinoInput,
    var svg: String? = null,
) {
    /**
     * Declared outside the constructor, so it is not part of equals, hashCode, copy or toString. A
     * copy starts with componenti null.
     */
    var componenti: List<Componente>? = null
}

/** An article row: a new article (nuovo) or an installed component with the quantity removed. */
@Parcelize
data class UiArt(
    val nuovo: Saldiart? = null,
    val componente: Componente? = null,
    val eliminati: Double? = null,
    val cercato: Boolean = false,
) : Parcelable {
    /**
     * Read-only alias of cercato.
     */
    val cerca: Boolean get() = cercato
    fun isNuovo(): Boolean = nuovo != null
    /**
     * Each text comes from the new article when it has one, otherwise from the component. Missing
     * values give an empty, trimmed string.
     */
    fun codice(): String = (nuovo?.arcodart ?: componente?.cocodart).orEmpty().trim()
    fun nome(): String = (nuovo?.ardesart ?: componente?.codesart).orEmpty().trim()
    /**
     * For a new article, lotto and matricola are joined by a space, with nulls skipped. With
     * neither present this gives an empty string rather than null, so it does not fall back to
     * comatric. Only without a new article is the component's comatric used.
     */
    fun lottoMatricola(): String? = nuovo?.let { listOfNotNull(it.lotto, it.matricola).joinToString(" ") } ?: componente?.comatric
    /**
     * Falls back to the component's coqtaart whenever the new article is missing or its slqtaper
     * is null.
     */
    fun qta(): Double? = nuovo?.slqtaper ?: componente?.coqtaart
    /**
     * A null quantity counts as zero, so only a positive amount removed makes this true.
     */
    fun hasDeleted(): Boolean = (eliminati ?: 0.0) > 0.0
    /**
     * Joined with spaces so that one text search can match code, name or lot/serial at once.
     */
    fun searchFields(): String = "${codice()} ${nome()} ${lottoMatricola().orEmpty()}"
}

/**
 * Keys of string entries in App.dataStore.
 */
val USER_MAGA = stringPreferencesKey("user_maga")
val SERVER_URL = stringPreferencesKey("server_url")

/** Sub-folder of the app's files for logos and buoni. */
const val LOCAL_PATH = "interventi"

/**
 * Precondition: the application context must be an App, otherwise the cast throws
 * ClassCastException.
 */
fun getDataStore(context: android.content.Context): DataStore<Preferences> = (context.applicationContext as App).dataStore
