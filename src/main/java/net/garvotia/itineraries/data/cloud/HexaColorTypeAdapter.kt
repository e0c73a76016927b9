/*
 * Gson adapter that writes a HexaColor as bare hex digits and reads it back by prefixing '#'.
 */
package net.garvotia.itineraries.data.cloud

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import net.garvotia.itineraries.data.model.Itinerary.HexaColor

class HexaColorTypeAdapter : TypeAdapter<HexaColor>() {
    override fun write(out: JsonWriter, value: HexaColor?) {
        if (value == null) {
            out.nullValue()
        } else {
            // Drops the first two hex digits, so 0xFF336699 gives "ff336699", which is written as
            // "336699".
            out.value(Integer.toHexString(value.get()).substring(2))
        }
    }

    override fun read(reader: JsonReader): HexaColor? {
        val value = reader.nextString()
        return HexaColor.fromString("#${value}")
    }
}
