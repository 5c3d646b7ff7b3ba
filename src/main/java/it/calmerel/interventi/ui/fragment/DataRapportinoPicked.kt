package it.calmerel.interventi.ui.fragment

import java.time.Instant
import java.time.ZoneOffset

// Sets the report date from the picked UTC epoch millis.
internal class DataRapportinoPicked(private val fragment: DetFragment) : Function1<Long, Unit> {
    override fun invoke(dateUtc: Long) {
        // Read in UTC so the picked calendar day is kept whatever the device time zone.
        fragment.modelData.edit.input.dataRapportino =
            Instant.ofEpochMilli(dateUtc).atZone(ZoneOffset.UTC).toLocalDateTime()
        fragment.updateUi()
    }
}
