/*
 * Keeps a short itinerary history as a JSON array in the app's files directory, most recent first.
 * Every change reads through get, edits the list and rewrites the whole file through set, so the
 * 15-entry cap and the incomplete-entry filter apply on each change too.
 */
package net.garvotia.itineraries.data.file

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import net.garvotia.itineraries.data.model.ItineraryHistory

class ItineraryHistoryFileGateway(context: Context) {

    private val file = File(context.filesDir, "itinerary-history.json")

    private val gson = Gson()

    fun get(): List<ItineraryHistory> {
        if (!file.exists()) {
            file.createNewFile()
        }

        return InputStreamReader(FileInputStream(file))
            .use {
                val listType = object : TypeToken<ArrayList<ItineraryHistory>>() {}.type
                // A new or empty file parses to null, which becomes an empty list.
                val cached = gson.fromJson<List<ItineraryHistory>>(it, listType) ?: emptyList()

                // The cap applies on read: adding to a 15-entry list writes 16, and the next get
                // returns the first 15.
                val clipped = if (cached.size > 15) cached.subList(0, 15) else cached
                val filtered = clipped.filter {
                    (it.to.label != null || it.to.address != null) &&
                            (it.from.label != null || it.from.address != null)
                }
                filtered
            }
    }

    fun add(itineraryHistory: ItineraryHistory) {
        val currentList = get().toMutableList()
        // Matching uses ItineraryHistory equality, so an equal entry is moved to the front rather
        // than duplicated.
        if (currentList.contains(itineraryHistory)) {
            currentList.remove(itineraryHistory)
        }
        currentList.add(0, itineraryHistory)
        set(currentList)
    }

    fun remove(itineraryHistory: ItineraryHistory) {
        val currentList = get().toMutableList()
        if (currentList.contains(itineraryHistory)) {
            currentList.remove(itineraryHistory)
            set(currentList)
        }
    }

    private fun set(list: List<ItineraryHistory>) {
        if (!file.exists()) file.createNewFile()
        OutputStreamWriter(FileOutputStream(file))
            .use {
                try {
                    gson.toJson(list, it)
                    it.flush()
                } catch (e: Exception) {
                    // A failed write deletes the file, so the next get recreates it empty and
                    // returns no history.
                    file.delete()
                }
            }
    }

    fun clear() {
        file.delete()
    }

}
