/*
 * Stores commute time slots as a JSON list in the app's files directory and reports whether the
 * current time falls in any of them. Every read, including each isInTimeSlot call, opens the file
 * again, and nothing is cached. Exceptions from file access or parsing go to the caller.
 */
package net.garvotia.settings.data.file

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.util.Calendar
import net.garvotia.settings.data.model.TimeSlot
import timber.log.Timber

class CommuteTimeFileGateway {

    fun read(context: Context): List<TimeSlot> {
        Timber.v("read")
        val commuteFile = getCommuteFile(context)
        if (!commuteFile.exists()) {
            return ArrayList()
        }

        val type = object : TypeToken<List<TimeSlot>>() {}.type
        return FileReader(commuteFile).use { reader ->
            val gson = Gson()
            val items = gson.fromJson<List<TimeSlot>>(reader, type)
            val ids = ArrayList<TimeSlot>()
            // The id is transient, so it is not in the JSON. Each read gives every slot a fresh
            // id, and slots from separate reads never compare equal.
            items?.forEach {
                it.id = TimeSlot.newId()
                ids.add(it)
            }
            ids
        }
    }

    fun write(context: Context, items: List<TimeSlot>) {
        Timber.v("write %d items", items.size)
        val commuteFile = getCommuteFile(context)
        // Without append, this overwrites the whole list.
        FileWriter(commuteFile).use { writer ->
            val gson = Gson()
            gson.toJson(items, writer)
        }
    }

    private fun getCommuteFile(context: Context): File {
        return File(context.filesDir, COMMUTE_FILE)
    }

    fun isInTimeSlot(context: Context): Boolean {
        val calendar = Calendar.getInstance()
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. Subtracting 1 gives the 0..6 bit
        // index that TimeSlot.match shifts by, so Sunday is bit 0.
        val day = calendar.get(Calendar.DAY_OF_WEEK) - 1
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)

        return read(context).any { it.match(day, hour, minute) }
    }

    companion object {
        const val COMMUTE_FILE = "commute.json"
    }

}
