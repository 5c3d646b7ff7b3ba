package it.calmerel.interventi.ui.fragment

import java.time.Instant
import java.time.ZoneId

import kotlinx.coroutines.flow.FlowCollector

// On each emission, while the end time is not set, updates the duration from the start time.
internal class SetupCreateCollector(private val fragment: DetFragment) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        fragment.apply {
            // Skipped when no edit is loaded or an end time is already set, so a finished report
            // keeps its duration.
            if (modelData.isEditInitialized() && modelData.edit.input.oraFinRapportino == null) {
                val h = modelData.edit.input.oraIniRapportino?.toInt()
                val m = modelData.edit.input.minIniRapportino?.toInt()
                if (h != null && m != null) {
                    // Today in the device zone at the start hour and minute, e.g. 8 and 30 gives
                    // 08:30.
                    val time = Instant.now().atZone(ZoneId.systemDefault())
                        .withHour(h).withMinute(m).withSecond(0)
                    updateDuration(time)
                }
            }
        }
    }
}
