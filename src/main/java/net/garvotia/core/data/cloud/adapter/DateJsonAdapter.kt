/*
 * Converts Date values to and from JSON strings for Gson. Parsing tries a numeric-offset pattern
 * first and falls back to a pattern with a literal Z read as UTC. Output always uses the offset
 * pattern in the default time zone.
 */
package net.garvotia.core.data.cloud.adapter

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import timber.log.Timber

class DateJsonAdapter : JsonDeserializer<Date>, JsonSerializer<Date> {

    /**
     * Both formats are held per instance and SimpleDateFormat is not thread-safe, so every use of
     * each is synchronized on it: one adapter serves all calls of its Gson, on any thread.
     */
    private val offsetDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH)
    private val utcDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    @Throws(JsonParseException::class)
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date? {
        val date = json.asString
        // For example 2020-01-01T10:00:00+0100 is read as 09:00 UTC. Text the offset pattern
        // rejects is retried with the UTC pattern; if both reject it, only the first exception is
        // logged and null is returned, so the field stays null instead of failing the whole parse.
        return try {
            synchronized(offsetDateFormat) { offsetDateFormat.parse(date) }
        } catch (e: Exception) {
            try {
                synchronized(utcDateFormat) { utcDateFormat.parse(date) }
            } catch (utcException: Exception) {
                Timber.e(e, "deserialize ${e.message}")
                null
            }
        }
    }

    override fun serialize(date: Date?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        // Null becomes JSON null, so the UTC pattern is only ever used for reading.
        return if (date == null) JsonNull.INSTANCE else JsonPrimitive(synchronized(offsetDateFormat) { offsetDateFormat.format(date) })
    }

}
