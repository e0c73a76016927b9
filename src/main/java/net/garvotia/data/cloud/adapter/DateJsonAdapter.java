/*
 * Converts a Date to and from a JSON string of the form year-month-dayThh:mm:ss followed by a
 * numeric zone offset such as +0100, using one formatter for both directions.
 */
package net.garvotia.data.cloud.adapter;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.garvotia.utils.LogUtil;

public class DateJsonAdapter implements JsonDeserializer<Date>, JsonSerializer<Date> {

    private static final String TAG = LogUtil.makeLogTag(DateJsonAdapter.class);

    /**
     * The English locale keeps parsing independent of the device language, and the offset written
     * for Z comes from the formatter's default time zone.
     */
    private DateFormat mDateTimeParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);

    @Override
    public Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        try {
            // Text that does not match the pattern is caught here, logged, and turned into a null
            // field instead of failing the whole parse.
            return mDateTimeParser.parse(jsonElement.getAsString());
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    @Override
    public JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
        return new JsonPrimitive(mDateTimeParser.format(date));
    }
}
