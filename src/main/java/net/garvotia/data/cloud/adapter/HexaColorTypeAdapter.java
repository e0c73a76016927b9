/*
 * Stores a HexaColor in JSON as its plain string and rebuilds it from that string when reading.
 */
package net.garvotia.data.cloud.adapter;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import net.garvotia.data.model.Itinerary.HexaColor;

public class HexaColorTypeAdapter extends TypeAdapter<HexaColor> {

    @Override
    public void write(final JsonWriter out, final HexaColor color) throws IOException {
        // A null color is written as JSON null rather than passed to getHexaColor.
        if (color == null) {
            out.nullValue();
        } else {
            out.value(color.getHexaColor());
        }
    }

    @Override
    public HexaColor read(final JsonReader in) throws IOException {
        return new HexaColor(in.nextString());
    }

}
