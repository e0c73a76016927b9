/*
 * Stores itineraries as JSON files named by id in an itineraries folder under the app's files
 * directory, with Gson for both directions. saveItinerary overwrites any earlier file for the same
 * id, loadItinerary reads it back and deleteItinerary removes it, so all three must be given the
 * same id. Save and load failures are logged and reported rather than thrown.
 */
package net.garvotia.itineraries.domain

import android.content.Context
import android.text.format.Formatter

import com.google.gson.Gson

import java.io.File
import java.io.FileReader
import java.io.FileWriter

import kotlinx.coroutines.Dispatchers

import net.garvotia.core.domain.CrashlyticsUtils
import net.garvotia.itineraries.data.model.Itinerary

import timber.log.Timber

object LocalItineraryManager {

    fun saveItinerary(context: Context, itinerary: Itinerary) {
        Dispatchers.IO.run {
            Timber.d("saveItinerary ${itinerary.id}")
            val itinerariesDirectory = File(context.filesDir, "itineraries")
            // mkdirs does nothing when the folder already exists.
            itinerariesDirectory.mkdirs()

            val itineraryFile = File(itinerariesDirectory, "%d.json".format(itinerary.id))

            val gson = Gson()
            try {
                itineraryFile.createNewFile()
                // FileWriter truncates an existing file, so a later save replaces the whole
                // earlier content.
                FileWriter(itineraryFile).use { writer ->
                    gson.toJson(itinerary, writer)
                }
                Timber.v(itineraryFile.absolutePath)
                Timber.v(Formatter.formatFileSize(context, itineraryFile.length()))
            } catch (e: Exception) {
                Timber.e(e, "saveItinerary ${e.message}")
                CrashlyticsUtils.logException(e)
            }
        }
    }

    fun deleteItinerary(context: Context, id: Int) {
        Timber.d("deleteItinerary $id")
        val itinerariesDirectory = File(context.filesDir, "itineraries")
        val itineraryFile = File(itinerariesDirectory, "%d.json".format(id))
        // A missing file is not treated as an error.
        if (itineraryFile.exists()) {
            itineraryFile.delete()
        }
    }

    fun loadItinerary(context: Context, id: Int): Itinerary? {
        Timber.d("loadItinerary $id")
        // Stays null when the file is missing or parsing fails, so callers get null in both cases.
        var result: Itinerary? = null

        val itinerariesDirectory = File(context.filesDir, "itineraries")
        val itineraryFile = File(itinerariesDirectory, "%d.json".format(id))
        if (itineraryFile.exists()) {
            val gson = Gson()
            try {
                result = FileReader(itineraryFile).use { reader ->
                    gson.fromJson(reader, Itinerary::class.java)
                }
            } catch (e: Exception) {
                Timber.e("loadItinerary ${e.message}")
                CrashlyticsUtils.logException(e)
            }
            Timber.v("\t$result")

        } else {
            Timber.w("No itinerary found at ${itineraryFile.absolutePath}")
        }

        return result
    }

}
