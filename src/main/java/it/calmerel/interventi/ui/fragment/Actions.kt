/*
 * Holds the actions of the home and time-sheet screens as suspend functions that take the fragment
 * and reach its view models, data store and navigation through it. A running time-sheet entry is
 * kept as JSON under TIMBRATURA_OUT. Saving writes it, closing queues it and removes the key, and
 * deleting only removes it. Each of these then sets timbraturaResult to success, and the screen
 * reacts to that.
 */
package it.calmerel.interventi.ui.fragment

import androidx.datastore.preferences.core.edit
import androidx.navigation.fragment.findNavController
import it.calmerel.interventi.App
import it.calmerel.interventi.data.BottomSheetSelectItem
import it.calmerel.interventi.data.CodaCosa
import it.calmerel.interventi.data.CodaRoom
import it.calmerel.interventi.data.Resource
import it.calmerel.interventi.data.Status
import it.calmerel.interventi.data.TimeSheetItem
import it.calmerel.interventi.data.Timbratura
import it.calmerel.interventi.util.TIMBRATURA_OUT
import it.calmerel.interventi.util.readTimbraturaOut
import it.calmerel.interventi.util.toJson
import java.time.LocalDateTime
import kotlinx.coroutines.flow.first

/**
 * Opens the running time-sheet entry; without one, the technician picks a contract and a new
 * entry starts now.
 */
suspend fun buttonTimeSheetAction(fragment: HomeFragment) {
    // first() reads the stored entry as it is now; null means no entry is running.
    val running = App.instance.readTimbraturaOut().first()
    if (running != null) {
        fragment.findNavController().navigate(HomeFragmentDirections.actionHomeToTimeSheet(running))
        return
    }
    fragment.myActivity?.loading?.show()
    val res = fragment.modelApp.rep.call { commesse() }
    // The loading dialog is dismissed before the status is checked, so it also closes when the
    // call fails.
    fragment.myActivity?.loading?.dismiss()
    if (res.status != Status.SUCCESS) {
        fragment.myActivity?.catchApiException(res.error)
        return
    }
    // A successful call with no data gives an empty list to pick from.
    val commesse = res.data.orEmpty()
    fragment.bottomSelectShow(
        title = "Scegli la commessa",
        list = commesse.map { BottomSheetSelectItem(it.cncodcan, "${it.cncodcan.orEmpty()} ${it.cndescan.orEmpty()}".trim()) },
        searchble = true,
    ) { index, _ ->
        val commessa = commesse[index]
        // The entry starts at the current hour and minute, e.g. 14:05 gives hour 14 and minute 5,
        // and commessa.viaggio is passed along with it. The picked index points into commesse
        // because the sheet's rows were built from that list in the same order.
        val now = LocalDateTime.now()
        val item = TimeSheetItem(
            Timbratura(commessa.cncodcan, now.hour, now.minute, dataTimbratura = now),
            commessa,
            commessa.viaggio,
        )
        fragment.findNavController().navigate(HomeFragmentDirections.actionHomeToTimeSheet(item))
    }
}

/** Signs out: the token and the technician's local data go, the login opens. */
suspend fun logoutAction(fragment: HomeFragment) {
    // Five empty lists replace the cached tables and the local edits are deleted. The default Conf
    // then replaces the one in memory, and only after that does the login open.
    fragment.modelApp.rep.db.replaceAll(emptyList(), emptyList(), emptyList(), emptyList(), emptyList())
    fragment.modelApp.rep.db.deleteEdits()
    App.instance.appConfig = it.calmerel.interventi.models.Conf()
    fragment.myActivity?.goLoginClean()
}

/** Keeps the entry as the running one. */
suspend fun saveTimbratura(fragment: TimeSheetDetFragment) {
    // Nothing happens when there is no entry being edited.
    val edit = fragment.modelTx.edit ?: return
    fragment.dataStore.edit { it[TIMBRATURA_OUT] = edit.toJson() }
    fragment.modelTx.timbraturaResult.value = Resource.success(true)
}

/** Queues the entry for the server and ends it. */
suspend fun saveTimbraturaAndClose(fragment: TimeSheetDetFragment) {
    val timbratura = fragment.modelTx.edit?.timbratura ?: return
    // The entry is queued before the stored copy is removed, so a failure between the two steps
    // leaves it in both places rather than in neither.
    fragment.modelTx.rep.db.upsertCoda(CodaRoom(CodaCosa.TIMBRATURA_CHIUDI, "T${timbratura.dataTimbratura}", timbratura = timbratura))
    fragment.dataStore.edit { it.remove(TIMBRATURA_OUT) }
    fragment.modelTx.timbraturaResult.value = Resource.success(true)
}

/**
 * Drops the running entry without queueing anything for the server.
 */
suspend fun deleteTimbratura(fragment: TimeSheetDetFragment) {
    fragment.dataStore.edit { it.remove(TIMBRATURA_OUT) }
    fragment.modelTx.timbraturaResult.value = Resource.success(true)
}

@Suppress("RedundantSuspendModifier")
suspend fun onTimbraturaSaved(fragment: TimeSheetDetFragment) {
    // Goes back to the screen that opened the entry.
    fragment.findNavController().popBackStack()
}
