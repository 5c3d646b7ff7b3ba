/*
 * Room storage for the app: seven entities in one database, with Converters storing model-typed
 * columns as Gson JSON so that a whole API object fits in one column. AppDao offers Flow queries
 * that emit again on every table change for the lists on screen, suspend reads for single lookups,
 * upserts for state changes, and replaceAll, which swaps every downloaded table in one
 * transaction. The coda table holds queued actions and edit holds reports in progress; replaceAll
 * touches neither. The schema is at version 1, so any change to an entity's columns needs a higher
 * version and a migration before Room will open the file.
 */
package it.calmerel.interventi.service

import androidx.room.Dao
import androidx.room.Database
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.RoomDatabase
import androidx.room.Transaction
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import androidx.room.Upsert
import it.calmerel.interventi.data.CodaRoom
import it.calmerel.interventi.data.DomainRoom
import it.calmerel.interventi.data.Timbratura
import it.calmerel.interventi.infrastructure.Serializer
import it.calmerel.interventi.models.ChiamataSerialeOut
import it.calmerel.interventi.models.ChiamateOut
import it.calmerel.interventi.models.ChiamateTableOut
import it.calmerel.interventi.models.ManProg
import it.calmerel.interventi.models.ProgOut
import it.calmerel.interventi.models.RapportinoInput
import it.calmerel.interventi.models.room.ChiusureRoomModel
import it.calmerel.interventi.models.room.MagazziniRoomModel
import it.calmerel.interventi.models.room.OutputChiamateRoomModel
import kotlinx.coroutines.flow.Flow

/** A maintenance job of the logged-in technician. */
@Entity(tableName = "manutenzioni")
data class ManProgRoom(@PrimaryKey val seriale: String, val manprog: ManProg)

/** The report being edited for an item (EditItem as JSON), kept until the next sign-in. */
@Entity(tableName = "edit")
data class EditRoom(@PrimaryKey val seriale: String, val json: String)

/** Model-typed columns are stored as JSON. */
class Converters {
    /**
     * Null in gives null out; each converter pair must name the same class both ways, or a row
     * would be read back as a different type.
     */
    private fun <T> from(json: String?, type: Class<T>): T? = json?.let { Serializer.gson.fromJson(it, type) }
    private fun to(value: Any?): String? = value?.let { Serializer.gson.toJson(it) }

    /**
     * Room tells a pair apart by parameter and return type: String to model on read, model to
     * String on write.
     */
    @TypeConverter fun chiamateOut(v: String?) = from(v, ChiamateOut::class.java)
    @TypeConverter fun chiamateOut(v: ChiamateOut?) = to(v)
    @TypeConverter fun chiamateTable(v: String?) = from(v, ChiamateTableOut::class.java)
    @TypeConverter fun chiamateTable(v: ChiamateTableOut?) = to(v)
    @TypeConverter fun chiaser(v: String?) = from(v, ChiamataSerialeOut::class.java)
    @TypeConverter fun chiaser(v: ChiamataSerialeOut?) = to(v)
    @TypeConverter fun progOut(v: String?) = from(v, ProgOut::class.java)
    @TypeConverter fun progOut(v: ProgOut?) = to(v)
    @TypeConverter fun manProg(v: String?) = from(v, ManProg::class.java)
    @TypeConverter fun manProg(v: ManProg?) = to(v)
    @TypeConverter fun timbratura(v: String?) = from(v, Timbratura::class.java)
    @TypeConverter fun timbratura(v: Timbratura?) = to(v)
    @TypeConverter fun input(v: String?) = from(v, RapportinoInput::class.java)
    @TypeConverter fun input(v: RapportinoInput?) = to(v)
}

@Dao
interface AppDao {
    /**
     * Room re-runs this query and emits a new list whenever outputChiamate changes, which keeps
     * the call list on screen current.
     */
    @Query("SELECT * FROM outputChiamate ORDER BY roomTableId")
    fun observeChiamate(): Flow<List<OutputChiamateRoomModel>>

    @Query("SELECT * FROM outputChiamate ORDER BY roomTableId")
    suspend fun getChiamate(): List<OutputChiamateRoomModel>

    /**
     * Replaces a row with the same primary key; AppRepository.saveItem copies the existing row
     * first so that its key is kept.
     */
    @Upsert
    suspend fun upsertChiamata(row: OutputChiamateRoomModel)

    @Query("DELETE FROM outputChiamate")
    suspend fun deleteChiamate()

    /**
     * Rows are keyed by seriale, computed with serialeCalcolato on both the save and the download
     * path.
     */
    @Query("SELECT * FROM manutenzioni ORDER BY seriale")
    fun observeManutenzioni(): Flow<List<ManProgRoom>>

    @Query("SELECT * FROM manutenzioni ORDER BY seriale")
    suspend fun getManutenzioni(): List<ManProgRoom>

    @Upsert
    suspend fun upsertManutenzione(row: ManProgRoom)

    @Query("DELETE FROM manutenzioni")
    suspend fun deleteManutenzioni()

    @Query("SELECT * FROM chiusure ORDER BY roomTableId")
    suspend fun getChiusure(): List<ChiusureRoomModel>

    @Query("DELETE FROM chiusure")
    suspend fun deleteChiusure()

    /**
     * The default conflict strategy aborts on a duplicate key, which is why replaceAll empties the
     * table first.
     */
    @Insert
    suspend fun insertChiusure(rows: List<ChiusureRoomModel>)

    /**
     * All domain lists share one table, told apart by the dominio column.
     */
    @Query("SELECT * FROM domini WHERE dominio = :dominio ORDER BY id")
    suspend fun getDominio(dominio: String): List<DomainRoom>

    @Query("DELETE FROM domini")
    suspend fun deleteDomini()

    @Insert
    suspend fun insertDomini(rows: List<DomainRoom>)

    @Query("SELECT * FROM magazzini ORDER BY mgcodmag")
    suspend fun getMagazzini(): List<MagazziniRoomModel>

    @Query("DELETE FROM magazzini")
    suspend fun deleteMagazzini()

    @Insert
    suspend fun insertMagazzini(rows: List<MagazziniRoomModel>)

    /**
     * Id order is the order in which SyncManager sends the queue.
     */
    @Query("SELECT * FROM coda ORDER BY id")
    fun observeCoda(): Flow<List<CodaRoom>>

    @Query("SELECT * FROM coda ORDER BY id")
    suspend fun getCoda(): List<CodaRoom>

    /**
     * Used both to add an action and to write the server's error back onto it.
     */
    @Upsert
    suspend fun upsertCoda(coda: CodaRoom)

    @Query("DELETE FROM coda WHERE id = :id")
    suspend fun deleteCoda(id: Long)

    /**
     * Removes every queued row with that link value in one statement.
     */
    @Query("DELETE FROM coda WHERE link = :link")
    suspend fun deleteCodaLink(link: String)

    @Query("SELECT * FROM edit WHERE seriale = :seriale")
    suspend fun getEdit(seriale: String): EditRoom?

    @Upsert
    suspend fun upsertEdit(row: EditRoom)

    @Query("DELETE FROM edit")
    suspend fun deleteEdits()

    /** Replaces the downloaded data in one go. */
    @Transaction
    suspend fun replaceAll(
        chiamate: List<OutputChiamateRoomModel>,
        manutenzioni: List<ManProgRoom>,
        chiusure: List<ChiusureRoomModel>,
        domini: List<DomainRoom>,
        magazzini: List<MagazziniRoomModel>,
    ) {
        // Each table is emptied before it is refilled; inside @Transaction a failure rolls back
        // every step, so observers never see old and new lists mixed.
        deleteChiamate(); chiamate.forEach { upsertChiamata(it) }
        deleteManutenzioni(); manutenzioni.forEach { upsertManutenzione(it) }
        deleteChiusure(); insertChiusure(chiusure)
        deleteDomini(); insertDomini(domini)
        deleteMagazzini(); insertMagazzini(magazzini)
    }
}

@Database(
    entities = [OutputChiamateRoomModel::class, ManProgRoom::class, ChiusureRoomModel::class, DomainRoom::class,
        MagazziniRoomModel::class, CodaRoom::class, EditRoom::class],
    version = 1,
    exportSchema = false,
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun dao(): AppDao
}
