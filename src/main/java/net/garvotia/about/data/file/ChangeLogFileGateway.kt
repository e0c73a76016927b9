/*
 * Loads the bundled changelog raw resource and parses its JSON array into ChangeLog objects with
 * Gson, closing the stream and reader whether parsing succeeds or throws.
 */
package net.garvotia.about.data.file

import android.content.Context
import com.google.android.gms.common.util.IOUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.InputStreamReader
import net.garvotia.R
import net.garvotia.about.data.model.ChangeLog

class ChangeLogFileGateway {

    fun getChangeLogs(context: Context): List<ChangeLog> {
        val inputStream = context.resources.openRawResource(R.raw.changelog)
        var reader: InputStreamReader? = null
        try {
            reader = InputStreamReader(inputStream)

            // The anonymous TypeToken subclass keeps the ArrayList<ChangeLog> element type, which
            // erasure would otherwise drop.
            return Gson().fromJson(
                    reader,
                    object : TypeToken<ArrayList<ChangeLog>>() {}.type)
        } finally {
            // Parse exceptions still reach the caller after both closes run.
            IOUtils.closeQuietly(inputStream)
            IOUtils.closeQuietly(reader)
        }
    }

}
