package net.garvotia.home.domain.task

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.lang.ref.WeakReference

/**
 * Base class that provides a way to compute an iterable in background and to
 * display the result in foreground. The background work should be done quickly in order to add
 * enough work in the foreground handler queue.
 * Stop the task by calling [stop] on the user interface thread for best reactivity.
 */
abstract class AsyncUITask<T : Iterable<I>?, I, O>(iterable: T) {
    /**
     * Bound to the main looper, so every result and the completion message run on the UI thread.
     */
    private val foregroundHandler: Handler = ForegroundHandler<O>(this)

    private val backgroundThread: Thread;

    @Volatile
    private var inIterator : Iterator<I>? = null

    /** @return true if the task has been stopped.
     */
    @Volatile
    var isStopped: Boolean
        private set

    private val inIteratorLock = Any()

    init {
        synchronized(inIteratorLock) { inIterator = iterable!!.iterator() }

        isStopped = false

        backgroundThread = Thread(object : Runnable {
            private val delayIncMillis: Long

            init {
                val coreCount = Runtime.getRuntime().availableProcessors()
                // Slower devices spread results out more: 2 cores give 25 ms extra per 5 results,
                // 4 cores 10 ms, more cores 5 ms.
                val coreFactor = (if (coreCount <= 2) 5 else if (coreCount <= 4) 2 else 1).toLong()
                delayIncMillis = 5 * coreFactor
            }

            override fun run() {
                val t = Thread.currentThread()
                t.name = this@AsyncUITask.javaClass.getSimpleName()
                // Low priority so the background pass does not compete with the UI thread.
                t.priority = Thread.MIN_PRIORITY

                var maxDelay: Long = 0
                var i = 0
                synchronized(inIteratorLock) {
                    val iterator = inIterator
                    while ((iterator != null)
                        && iterator.hasNext()
                        && !isStopped
                    ) {
                        val inElement = iterator.next()
                        val result = doInBackground(inElement)
                        // Null results are skipped and do not count toward the delay steps.
                        if (result != null && !isStopped) {
                            val msg = foregroundHandler.obtainMessage(WHAT_TASK, result)
                            // Delays stagger the UI work so the main queue is not flooded in one
                            // burst.
                            foregroundHandler.sendMessageDelayed(msg, maxDelay)

                            ++i

                            // Increment delay when counter reaches a certain size.
                            if (i % 5 == 0) {
                                maxDelay += delayIncMillis
                            }
                        }
                    }

                    val msg = foregroundHandler.obtainMessage(WHAT_COMPLETE)
                    // Same delay as the last result, so completion is queued after it.
                    foregroundHandler.sendMessageDelayed(msg, maxDelay)
                    // Clears the iterator so the items can be released once the pass ends.
                    inIterator = null
                }
            }
        })
    }

    /**
     * Task to be executed on the UI thread before background processing starts.
     */
    protected open fun onPreExecute() {}

    /**
     * Task that compute an item. This is executed on a background thread.
     */
    protected abstract fun doInBackground(element: I): O?

    /**
     * Task that display a computed element. This is executed on the UI thread.
     */
    protected abstract fun doInForeground(result: O)


    fun start() {
        onPreExecute()
        backgroundThread.start()
    }

    fun stop() {
        // Repeated calls return early.
        if (isStopped) return
        isStopped = true

        // Waits for any running background pass to release the lock.
        synchronized(inIteratorLock) {
            inIterator = null
        }
    }

    companion object {
        private const val WHAT_TASK = 0
        private const val WHAT_COMPLETE = 1
    }

    private class ForegroundHandler<O>(
        task: AsyncUITask<*, *, O>
    ) : Handler(
        Looper.getMainLooper()
    ) {
        /**
         * Weak so pending messages do not keep a finished task alive.
         */
        private val task: WeakReference<AsyncUITask<*, *, O>>

        init {
            this.task = WeakReference(task)
        }

        override fun handleMessage(msg: Message) {
            val task = task.get()
            // Messages still queued after stop are dropped.
            if (task == null || task.isStopped) return

            if (msg.what == WHAT_COMPLETE) {
                task.stop()
            } else {
                val result = msg.obj as O
                val currentTask = this.task.get()
                if (currentTask != null && !currentTask.isStopped) {
                    currentTask.doInForeground(result)
                }
            }
        }
    }

}
