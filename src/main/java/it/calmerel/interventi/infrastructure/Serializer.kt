/*
 * Builds one shared Gson whose only custom rule is a LocalDateTime adapter. Objects holding dates
 * are written as text and can be read back into the same values.
 */
package it.calmerel.interventi.infrastructure

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.time.LocalDateTime

/**
 * The one Gson of the app (API, Room columns, DataStore): dates travel as ISO-8601 text.
 */
object Serializer {
    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(LocalDateTime::class.java, object : TypeAdapter<LocalDateTime>() {
            override fun write(out: JsonWriter, value: LocalDateTime?) {
                // toString gives ISO local date-time text, which LocalDateTime.parse reads back.
                if (value == null) out.nullValue() else out.value(value.toString())
            }

            override fun read(reader: JsonReader): LocalDateTime? {
                // A JSON null becomes a null date. It must be consumed with nextNull, or the
                // reader stays on that token.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                    return null
                }
                // Text that is not ISO-8601 throws DateTimeParseException, which fails the whole
                // read.
                return LocalDateTime.parse(reader.nextString())
            }
        })
        .create()
}
