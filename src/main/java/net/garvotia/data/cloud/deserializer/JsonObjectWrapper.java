/*
 * Wraps a Gson JsonObject with typed getters that return a caller-chosen default when a key is
 * absent or holds JSON null. Boxed return types let null serve as that default. Nested objects are
 * handed back as raw JsonObject.
 */
package net.garvotia.data.cloud.deserializer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Wrapper de {@link JsonObject} empêchant {@link JsonNull}.
 */
public class JsonObjectWrapper {

    private JsonObject mJsonObject;

    public JsonObjectWrapper(JsonObject jsonObject) {
        mJsonObject = jsonObject;
    }

    /**
     * Delegates directly to Gson, without the default handling that the other getters apply.
     */
    public JsonObject getAsJsonObject(String name) {
        return mJsonObject.getAsJsonObject(name);
    }

    public String getString(String name) {
        // With no default given, a missing or null value yields null.
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        final JsonElement jsonElement = mJsonObject.get(name);
        // A missing key or an explicit JSON null yields the default; any other value goes through Gson's
        // conversion, which throws if it cannot be read as the requested type.
        return jsonElement != null && !jsonElement.isJsonNull() ? jsonElement.getAsString() : defaultValue;
    }

    public Long getLong(String name, Long defaultValue) {
        final JsonElement jsonElement = mJsonObject.get(name);
        // A present value is converted by Gson, so a numeric string such as "42" gives 42, while a
        // nested object throws.
        return jsonElement == null || jsonElement.isJsonNull() ? defaultValue : Long.valueOf(jsonElement.getAsLong());
    }

    public Integer getInt(String name, Integer defaultValue) {
        final JsonElement jsonElement = mJsonObject.get(name);
        return jsonElement == null || jsonElement.isJsonNull() ? defaultValue : Integer.valueOf(jsonElement.getAsInt());
    }

    public Double getDouble(String name, Double defaultValue) {
        final JsonElement jsonElement = mJsonObject.get(name);
        return jsonElement == null || jsonElement.isJsonNull() ? defaultValue : Double.valueOf(jsonElement.getAsDouble());
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        final JsonElement jsonElement = mJsonObject.get(name);
        // A string value goes through Gson's boolean parsing, so "true" in any letter case gives
        // true and any other text gives false.
        return jsonElement == null || jsonElement.isJsonNull() ? defaultValue : Boolean.valueOf(jsonElement.getAsBoolean());
    }

}
