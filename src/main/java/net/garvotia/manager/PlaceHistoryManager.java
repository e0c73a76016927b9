/*
 * Keeps a short list of recently used places as a JSON array in a file in the app's private files
 * directory. get reads and parses the file on subscription, and add chains get, the addMap
 * transform and the Completable from set on the io scheduler, so the newest place goes first and
 * the list is written back. All three go through the same file field; clear deletes the file, and
 * the next get or set creates it again.
 */
package net.garvotia.manager;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.garvotia.data.model.Place;

import org.apache.commons.io.IOUtils;

public class PlaceHistoryManager {

    /**
     * Fixed path shared by reads, writes and clear; there is no in-memory cache, so every get
     * reads from disk.
     */
    private final File mFile;

    public PlaceHistoryManager(Context context) {
        mFile = new File(context.getFilesDir(), "place-history.json");
    }

    /**
     * Runs on subscription. A missing file is created empty, and Gson parses an empty file to
     * null, which becomes an empty list. More than five stored entries yield a subList view of the
     * first five, so callers see at most five.
     */
    public Single<List<Place>> get() {
        return Single.fromCallable(() -> {
            FileInputStream inputStream = null;
            InputStreamReader inputStreamReader = null;
            try {
                if (!mFile.exists()) {
                    mFile.createNewFile();
                }

                inputStream = new FileInputStream(mFile);
                inputStreamReader = new InputStreamReader(inputStream);

                final Type type = new TypeToken<ArrayList<Place>>() {
                }.getType();
                final Gson gson = new Gson();

                final List<Place> places = gson.fromJson(inputStreamReader, type);
                if (places == null) {
                    return new ArrayList<>(0);
                } else if (places.size() > 5) {
                    return places.subList(0, 5);
                } else {
                    return places;
                }

            } finally {
                IOUtils.closeQuietly(inputStream);
                IOUtils.closeQuietly(inputStreamReader);
            }
        });
    }

    /**
     * Fire-and-forget: errors from reading, mapping or writing reach the empty error callback and
     * are dropped, so callers get no signal of failure.
     */
    public void add(final Place place) {
        this.get()
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .map(this.addMap(place))
                .flatMapCompletable(set())
                .subscribe(() -> {
                }, throwable -> {
                });
    }

    /**
     * Moves the place to the front as a HISTORY copy. Removal relies on Place.equals. Because get
     * may return a five-item subList, adding can write six entries; the next get trims back to
     * five.
     */
    private Function<List<Place>, List<Place>> addMap(final Place place) {
        return places -> {
            Place placeHistory = new Place(place, Place.Type.HISTORY);
            if (places.contains(placeHistory)) {
                places.remove(placeHistory);
            }
            places.add(0, placeHistory);
            return places;
        };
    }

    /**
     * Serialises the whole list, replacing the file's previous content because FileOutputStream
     * truncates. Exceptions during the write are passed to the emitter's error channel.
     */
    public Function<List<Place>, Completable> set() {
        return places -> Completable.create(e -> {
            FileOutputStream outputStream = null;
            OutputStreamWriter outputStreamWriter = null;
            try {
                if (!mFile.exists()) {
                    mFile.createNewFile();
                }

                outputStream = new FileOutputStream(mFile);
                outputStreamWriter = new OutputStreamWriter(outputStream);

                final Gson gson = new Gson();
                gson.toJson(places, outputStreamWriter);

                outputStreamWriter.flush();
            } catch (Exception ex) {
                e.onError(ex);
            } finally {
                IOUtils.closeQuietly(outputStream);
                IOUtils.closeQuietly(outputStreamWriter);
            }
            e.onComplete();
        });
    }

    public void clear() {
        mFile.delete();
    }
}
