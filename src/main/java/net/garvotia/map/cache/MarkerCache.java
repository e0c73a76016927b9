/*
 * Builds marker images for equipment items on a background thread and keeps built markers in a
 * bounded cache keyed by item id. addAll queues items and restarts the worker. The worker polls
 * the queue, skips ids already cached, builds each marker through the subclass's createMarker, and
 * posts a MarkerOptions result through a Handler to the listener. getOrCreate serves direct
 * lookups, building and caching under the cache lock on a miss. Results are posted only when
 * setOnMarkerReadyListener has been called before the worker reaches an item.
 */
package net.garvotia.map.cache;

import android.os.Handler;
import android.os.Message;

import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import net.garvotia.data.model.Equipment;
import net.garvotia.map.builder.MarkerBuilder;
import net.garvotia.task.AddMarkerResult;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.RoundRobinLongSparseArray;

public abstract class MarkerCache<T extends Equipment> {
    private static final String TAG = LogUtil.makeLogTag(MarkerCache.class);

    /**
     * Built with 25; each public accessor synchronizes on this object.
     */
    private final RoundRobinLongSparseArray<MarkerBuilder.MarkerResult> mCache;
    /**
     * A LinkedBlockingQueue, so callers of addAll and the worker thread can add and poll
     * concurrently.
     */
    private final Queue<T> mQueue;
    private OnMarkerReadyListener<T> mOnMarkerReadyListener;
    private MarkerReadyHandler<T> mHandler;
    private MarkerMaker mThread;

    /**
     * Construit un sparseArray pour le cache.
     */
    public MarkerCache() {
        mCache = new RoundRobinLongSparseArray<>(25);
        mQueue = new LinkedBlockingQueue<>();
    }

    /**
     * The Handler is created here with no Looper argument, so it binds to the calling thread's
     * Looper; call this from a thread that has one, such as the main thread.
     */
    public void setOnMarkerReadyListener(OnMarkerReadyListener<T> listener) {
        mHandler = new MarkerReadyHandler<>(listener);
        mOnMarkerReadyListener = listener;
    }

    /**
     * Only sets the worker's flag; the worker finishes the item it is building before it stops.
     */
    public void cancel() {
        if (mThread != null) {
            mThread.cancel();
        }
    }

    /**
     * Items are queued before the old worker is cancelled, so the new worker also picks up
     * anything the old one left or put back.
     */
    public void addAll(final List<T> elements) {
        mQueue.addAll(elements);

        if (mThread != null) {
            mThread.cancel();
        }

        mThread = new MarkerMaker(getClass().getSimpleName());
        mThread.start();
    }

    public boolean contains(long id) {
        synchronized (mCache) {
            return mCache.contains(id);
        }
    }

    public MarkerBuilder.MarkerResult get(long id) {
        synchronized (mCache) {
            return mCache.get(id);
        }
    }

    /**
     * On a miss the marker is built on the calling thread while holding the lock. The nested
     * synchronized in doCreateMarker is on the same monitor, so it re-enters.
     */
    public MarkerBuilder.MarkerResult getOrCreate(final T element) {
        synchronized (mCache) {
            if (mCache.contains(element.getId())) {
                return mCache.get(element.getId());
            } else {
                return doCreateMarker(element);
            }
        }
    }

    private MarkerBuilder.MarkerResult doCreateMarker(T element) {
        MarkerBuilder.MarkerResult marker = createMarker(element);

        synchronized (mCache) {
            mCache.put(element.getId(), marker);
        }

        return marker;
    }

    /**
     * Called from both the worker thread and getOrCreate callers.
     */
    abstract MarkerBuilder.MarkerResult createMarker(T element);

    private static class MarkerReadyHandler<T extends Equipment> extends Handler {

        /**
         * Held weakly; if the listener has been collected, results are dropped.
         */
        private final WeakReference<OnMarkerReadyListener<T>> mOnMarkerReadyListener;

        MarkerReadyHandler(OnMarkerReadyListener<T> listener) {
            mOnMarkerReadyListener = new WeakReference<>(listener);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            // The message object is the AddMarkerResult posted by the worker.
            final AddMarkerResult<T> addMarkerResult = (AddMarkerResult<T>) inputMessage.obj;
            final OnMarkerReadyListener<T> listener = mOnMarkerReadyListener.get();
            if (listener != null) {
                listener.onMarkerReady(addMarkerResult);
            }
        }
    }

    private class MarkerMaker extends Thread {

        /**
         * Volatile so that a cancel from another thread is seen by the loop.
         */
        private volatile boolean mStop;

        /**
         * Allocates a new {@code Thread} object. This constructor has the same
         * effect as {@linkplain Thread#Thread(ThreadGroup, Runnable, String) Thread
         * (null, null, name)}.
         *
         * @param name the name of the new thread
         */
        MarkerMaker(String name) {
            super(name);
        }

        public void cancel() {
            mStop = true;
        }

        @Override
        public void run() {
            // Stops when the queue drains or the worker is cancelled.
            while (!mQueue.isEmpty() && !mStop) {
                final T item = mQueue.poll();
                if (item == null) {
                    break;
                }

                // Cached ids get no posted result.
                if (mCache.contains(item.getId())) {
                    continue;
                }

                final MarkerBuilder.MarkerResult markerResult = createMarker(item);

                // Without a listener, markers are built but nothing is posted.
                if (mOnMarkerReadyListener != null) {
                    final AddMarkerResult<T> addMarkerResult = new AddMarkerResult<>();
                    addMarkerResult.item = item;
                    addMarkerResult.markerOptions = new MarkerOptions()
                            .position(item.getPosition())
                            .icon(markerResult.getBitmapDescriptor())
                            .anchor(markerResult.getAlignmentX(), markerResult.getAlignmentY());

                    // If cancelled after building, the item goes back on the queue, so a worker
                    // started by the next addAll builds it again.
                    if (!mStop) {
                        if (mHandler != null) {
                            mHandler.obtainMessage(0, addMarkerResult).sendToTarget();
                        }
                    } else {
                        mQueue.add(item);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Called on the Handler's thread, with the item and ready-to-add MarkerOptions.
     */
    public interface OnMarkerReadyListener<T extends Equipment> {

        void onMarkerReady(AddMarkerResult<T> markerResult);
    }
}
