/*
 * Keeps a per-id cache of built marker results and fills it on a low-priority background thread,
 * so detailed markers can be ready before the map needs them. addAll queues items and restarts a
 * MarkerMaker worker that drains the shared queue. For each id not yet cached, the worker builds
 * the marker through the subclass's createMarker. If a listener is set, it also posts an
 * AddMarkerResult to a Handler that calls the listener on that Handler's thread. Readers call
 * contains, get or getOrCreate, and all three lock on the cache.
 */
package net.garvotia.home.ui.map.cache

import android.os.Handler
import android.os.Message
import com.google.android.gms.maps.model.MarkerOptions
import java.lang.ref.WeakReference
import java.util.Queue
import java.util.concurrent.LinkedBlockingQueue
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.home.domain.RoundRobinLongSparseArray
import net.garvotia.home.domain.task.AddMarkerResult
import net.garvotia.home.ui.map.builder.MarkerBuilder
import net.garvotia.home.ui.map.builder.MarkerBuilder.MarkerResult
import timber.log.Timber

abstract class MarkerCache<T: Equipment> {

    private var thread: MarkerMaker? = null

    /**
     * Keyed by equipment id, and the accessors below lock on this object.
     */
    private val cache = RoundRobinLongSparseArray<MarkerBuilder.MarkerResult>(500)
    /**
     * Items are added by addAll and polled by the worker thread. Items still waiting when a worker
     * is cancelled are picked up by the next worker.
     */
    private val queue: Queue<T> = LinkedBlockingQueue()

    private var handler: MarkerReadyHandler<T>? = null

    private var onMarkerReadyListener: OnMarkerReadyListener<T>? = null

    fun setOnMarkerReadyListener(onMarkerReadyListener: OnMarkerReadyListener<T>?) {
        // The no-argument Handler constructor binds to the looper of the calling thread, so this
        // must be called on a looper thread such as the main thread, which is where listener
        // callbacks run.
        this.handler = MarkerReadyHandler(onMarkerReadyListener)
        this.onMarkerReadyListener = onMarkerReadyListener
    }

    fun cancel() {
        thread?.cancel()
    }

    fun addAll(equipments: List<T>) {
        queue.addAll(equipments)

        // The previous worker is only flagged to stop and may finish its current item. The new
        // worker then drains the whole queue, old items included.
        thread?.cancel()
        thread = MarkerMaker(this::class.java.simpleName)
        thread?.start()
    }

    operator fun contains(id: Long): Boolean {
        synchronized(cache) {
            return cache.contains(id)
        }
    }

    operator fun get(id: Long): MarkerResult? {
        synchronized(cache) {
            return cache[id]
        }
    }

    /**
     * On a miss the marker is built right away on the caller's thread while holding the lock, so
     * the caller always gets a result.
     */
    fun getOrCreate(equipment: T): MarkerResult {
        synchronized(cache) {
            return if (cache.contains(equipment.id)) {
                cache[equipment.id]!!
            } else {
                doCreateMarker(equipment)
            }
        }
    }

    private fun doCreateMarker(equipment: T): MarkerResult {
        Timber.d("doCreateMarker $equipment")

        val markerResult = createMarker(equipment)
        // The lock is re-entrant, so this also works when called from inside getOrCreate's lock.
        synchronized(cache) {
            cache.put(equipment.id, markerResult)
        }
        return markerResult
    }

    abstract fun createMarker(equipment: T): MarkerResult

    private inner class MarkerMaker(
        name: String,
    ) : Thread(name) {

        @Volatile
        private var stop = false

        fun cancel() {
            stop = true
        }

        override fun run() {
            Timber.d("start")
            currentThread().priority = MIN_PRIORITY

            // The loop ends when the queue is empty or cancel was called.
            while (!queue.isEmpty() && !stop) {
                // Guards against the queue emptying between the isEmpty check and poll.
                val equipment = queue.poll() ?: break

                // Create the marker
                if (!cache.contains(equipment.id)) {
                    val result = doCreateMarker(equipment)
                    if (onMarkerReadyListener != null) {
                        val addMarkerResult = AddMarkerResult<T>().also { addMarkerResult ->
                            addMarkerResult.item = equipment
                            addMarkerResult.markerOptions = MarkerOptions()
                                .position(equipment.position)
                                .icon(result.bitmapDescriptor)
                                .anchor(result.alignmentX, result.alignmentY)
                        }
                        // Checked again after the marker is built, so a worker cancelled during
                        // createMarker posts nothing more.
                        if (!stop) {
                            // The result travels as the message's obj and reaches handleMessage on
                            // the handler's looper thread.
                            val message = handler?.obtainMessage(0, addMarkerResult)
                            message?.sendToTarget()
                        }
                    }
                }
            }
            Timber.d("end")
        }

    }

    private class MarkerReadyHandler<T: Equipment>(
        onMarkerReadyListener: OnMarkerReadyListener<T>?
    ) : Handler() {
        /**
         * Held weakly, so a pending message does not keep the listener alive. Results are dropped
         * once the listener is collected.
         */
        private val onMarkerReadyListener = WeakReference(onMarkerReadyListener)

        override fun handleMessage(msg: Message) {
            val result = msg.obj as AddMarkerResult<T>
            onMarkerReadyListener.get()?.onMarkerReady(result)
        }
    }

    fun interface OnMarkerReadyListener<T: Equipment> {
        fun onMarkerReady(result: AddMarkerResult<T>)
    }

}
