/*
 * Keeps a short history of chosen places as a Gson JSON array in a file in the app's files
 * directory. get reads and trims the list. add and clearStops read through get, change the list,
 * then rewrite the whole file through set.
 */
package net.garvotia.search.data.file

import android.content.Context
import androidx.annotation.WorkerThread
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import net.garvotia.search.data.model.Place
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter

class PlaceHistoryFileGateway(context: Context) {

    companion object {

        /**
         * The limit is applied only when reading: add can write six entries, and the next get
         * trims them to five.
         */
        private const val MAX_ITEMS = 5
    }

    private val file = File(context.filesDir, "place-history.json")
    private val gson = Gson()

    @WorkerThread
    fun get(): List<Place> {
        if (!file.exists()) {
            file.createNewFile()
        }
        val places = InputStreamReader(FileInputStream(file)).use { reader ->
            val itemsType = object : TypeToken<ArrayList<Place>>() {}.type
            // Gson gives null for a newly created empty file, so that case becomes an empty list.
            var items: MutableList<Place> = gson.fromJson(reader, itemsType) ?: mutableListOf()

            if (items.size > MAX_ITEMS) {
                items = items.subList(0, MAX_ITEMS)
            }

            // Filtering runs after truncation, so fewer than five entries can come back when some
            // have a zero coordinate.
            items.filter { it.latitude != 0.toDouble() && it.longitude != 0.toDouble() }
        }
        return places
    }

    @WorkerThread
    fun add(place: Place) {
        val historyList = get().toMutableList()
        // Matching uses Place equality; the entry is moved to the front instead of being
        // duplicated.
        if (historyList.contains(place)) {
            historyList.remove(place)
        }
        historyList.add(0, place)
        set(historyList)
    }

    @WorkerThread
    private fun set(items: List<Place>) {
        if (!file.exists()) {
            file.createNewFile()
        }

        // The output stream empties the file first; if serialization fails, the file is deleted,
        // so the next get starts empty.
        OutputStreamWriter(FileOutputStream(file)).use {
            try {
                gson.toJson(items, it)
                it.flush()
            } catch (e: Exception) {
                file.delete();
            }
        }
    }

    @WorkerThread
    fun clear() {
        file.delete()
    }

    @WorkerThread
    fun clearStops() {
        val places = mutableListOf<Place>()
        get().forEach { place ->
            if (place.type != Place.Type.STOP) {
                places.add(place)
            }
        }
        set(places)
    }
}
