/*
 * Stores each itinerary as a Gson JSON file named after its id in the app's private itineraries
 * directory; for example, id 42 goes to itineraries/42.json. Saving runs on a new background
 * thread, while deleting and loading run on the caller's thread.
 */
package net.garvotia.manager;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import net.garvotia.data.model.Itinerary;
import net.garvotia.utils.CrashlyticsUtils;
import net.garvotia.utils.LogUtil;

import org.apache.commons.io.IOUtils;

public class LocalItineraryManager {

    private static final String TAG = LogUtil.makeLogTag(LocalItineraryManager.class);

    public void saveItinerary(final Context context, final Itinerary itinerary) {
        // Returns before the write finishes, so a load right after may still see the previous file
        // or no file.
        new Thread(() -> {
            final File parentDirectory = new File(context.getFilesDir(), "itineraries");
            // Creates the directory on the first save; later calls find it already present.
            parentDirectory.mkdirs();
            File outputFile = new File(parentDirectory, String.format("%d.json", itinerary.getId()));

            final Gson gson = new Gson();
            FileWriter writer = null;
            try {
                outputFile.createNewFile();
                writer = new FileWriter(outputFile);
                gson.toJson(itinerary, writer);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                CrashlyticsUtils.logException(e);
            } finally {
                IOUtils.closeQuietly(writer);
            }
        }).start();
    }

    public void deleteItinerary(final Context context, final int itineraryId) {
        final File parentDirectory = new File(context.getFilesDir(), "itineraries");

        File outputFile = new File(parentDirectory, String.format("%d.json", itineraryId));
        if (outputFile.exists()) {
            outputFile.delete();
        }
    }

    /**
     * Returns null both when the file is absent and when it cannot be read or parsed.
     */
    public Itinerary loadItinerary(final Context context, final int itineraryId) {
        Itinerary result;
        final File parentDirectory = new File(context.getFilesDir(), "itineraries");

        File inputFile = new File(parentDirectory, String.format("%d.json", itineraryId));

        if (inputFile.exists()) {
            final Gson gson = new Gson();
            FileReader reader = null;
            try {
                reader = new FileReader(inputFile);
                // Gson returns null for an empty file, and this method passes that null on.
                result = gson.fromJson(reader, Itinerary.class);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                CrashlyticsUtils.logException(e);
                result = null;
            } finally {
                IOUtils.closeQuietly(reader);
            }
        } else {
            Log.w(TAG, "No itinerary found at " + inputFile.getAbsolutePath());
            result = null;
        }
        return result;
    }
}
