/*
 * Builds a Bicloo from one station JSON object. Scalar fields are read through JsonObjectWrapper,
 * so missing or null keys fall back to defaults, and the coordinates are then copied from the
 * nested position object. Name and address are cut to the part after a dash and recapitalized.
 */
package net.garvotia.data.cloud.deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import net.garvotia.data.model.Bicloo;
import net.garvotia.utils.WordUtils;

/**
 * Adapter pour {@link Bicloo}.
 */
public class BiclooDeserializer implements JsonDeserializer<Bicloo> {

    @Override
    public Bicloo deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        final Bicloo bicloo = new Bicloo();
        final JsonObjectWrapper jsonObject = new JsonObjectWrapper(json.getAsJsonObject());

        // A missing number leaves the id null, while the counts below default to 0 and banking
        // defaults to false.
        bicloo.setId(jsonObject.getLong("number", null));
        bicloo.setName(getCleanString(jsonObject.getString("name")));
        bicloo.setAddress(getCleanString(jsonObject.getString("address")));
        bicloo.setBanking(jsonObject.getBoolean("banking", false));
        bicloo.setStatus(jsonObject.getString("status"));
        bicloo.setBikeStands(jsonObject.getInt("bike_stands", 0));
        bicloo.setAvailableBikeStands(jsonObject.getInt("available_bike_stands", 0));
        bicloo.setAvailableBike(jsonObject.getInt("available_bikes", 0));

        setLocation(bicloo, jsonObject.getAsJsonObject("position"));

        return bicloo;
    }

    private void setLocation(final Bicloo bicloo, final JsonObject jsonObject) {
        // Coordinates are read straight from Gson without defaults, so position must hold both lat
        // and lng.
        bicloo.setLatitude(jsonObject.getAsJsonPrimitive("lat").getAsDouble());
        bicloo.setLongitude(jsonObject.getAsJsonPrimitive("lng").getAsDouble());
    }

    /**
     * Recherche le séparateur de nom, nettoie les espaces et met le texte en Majuscule sur la 1ère lettre.
     */
    private String getCleanString(final String text) {
        if (text == null) {
            return null;
        }
        // Only the second dash-separated segment is kept: 12 - MAIN SQUARE becomes MAIN SQUARE
        // after trimming, and A-B-C becomes B.
        final String filtered = text.indexOf("-") > -1 ? text.split("-")[1] : text;
        // Space and apostrophe are passed as the word delimiters for recapitalizing.
        return WordUtils.capitalizeFully(filtered.trim(), ' ', '\'');
    }

}
