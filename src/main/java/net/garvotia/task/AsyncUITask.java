package net.garvotia.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import net.garvotia.utils.LogUtil;

/**
 * Classe permettant l'éxécution d'un traitement sur la liste d'éléments.
 * Ce traitement est éxecuté dans un thread en arrière-plan puis le résultat est renvoyé au
 * thread UI via un handler.
 *
 * @param <T> Iterable à traiter
 * @param <I> Type des items de l'itérable
 * @param <O> Type de l'élément après traitement
 */
public abstract class AsyncUITask<T extends Iterable<I>, I, O> {

    private static final String TAG = LogUtil.makeLogTag(AsyncUITask.class);

    private volatile boolean mStopped;
    private final Thread mBackgroundThread;
    private final Object mInIteratorLock = new Object();
    private final ForegroundHandler<O> mForegroundHandler;
    private volatile Iterator<I> mInIterator;

    public AsyncUITask(final T iterable) {
        // The thread is created once, so start may be called only once. Starting a Thread twice
        // throws IllegalThreadStateException.
        mBackgroundThread = new Thread(new BackgroundRunnable());
        mForegroundHandler = new ForegroundHandler<>(this);

        synchronized (mInIteratorLock) {
            mInIterator = iterable.iterator();
        }
    }

    public void start() {
        onPreExecute();
        mBackgroundThread.start();
    }

    public void stop() {
        if (mStopped) return;
        mStopped = true;
        // run holds this lock for its whole loop, so this call blocks until the loop ends. Setting
        // mStopped first makes the loop exit after the current item.
        synchronized (mInIteratorLock) {
            mInIterator = null;
        }
    }

    public boolean isStopped() {
        return mStopped;
    }

    /**
     * Executé dans le thread UI avant le démarrage du thread.
     */
    protected void onPreExecute() {
    }

    /**
     * Executé dans le thread en arrière-plan.
     *
     * @param inValue Valeur de l'itérable.
     * @return Objet renvoyé par le traitement.
     */
    protected abstract O doInBackground(I inValue);

    /**
     * Executé dans le thread UI après le traitement.
     *
     * @param doInBackgroundResult Objet renvoyé par le traitement.
     */
    protected abstract void doInForeground(O doInBackgroundResult);

    /**
     * Executé dans le thread UI lorsque le traitement est terminé.
     */
    protected void doOnComplete() {
    }

    private class BackgroundRunnable implements Runnable {

        private final long mDelayIncMillis;

        public BackgroundRunnable() {
            // Adapte le délai entre deux affichages en fonction du nombre de coeurs disponibles
            // sur le périphérique
            final int processors = Runtime.getRuntime().availableProcessors();
            // The delay step is 75 ms on two cores or fewer, 30 ms on three or four, and 15 ms
            // above that.
            final long multiplier = (processors <= 2 ? 5 : (processors <= 4 ? 2 : 1));
            mDelayIncMillis = 15 * multiplier;
        }

        @Override
        public void run() {
            Thread.currentThread().setName(AsyncUITask.this.getClass().getSimpleName());

            long itemDelayMillis = 0;
            int iteration = 0;
            synchronized (mInIteratorLock) {
                while (mInIterator != null && mInIterator.hasNext() && !mStopped) {
                    final O res = doInBackground(mInIterator.next());
                    if (res != null && !mStopped) {
                        final Message msg = mForegroundHandler.obtainMessage(0, res);
                        // Delays grow in steps. With two cores, results 1–15 are posted at 0 ms,
                        // 16–30 at 75 ms and 31–45 at 150 ms. Null results are not posted and do
                        // not count.
                        mForegroundHandler.sendMessageDelayed(msg, itemDelayMillis);
                        iteration++;
                        // Toutes les 15 itérations, on augmente un petit peu le délai
                        iteration = iteration % 15;
                        if (iteration == 0) {
                            itemDelayMillis += mDelayIncMillis;
                        }
                    }
                }
                // The completion message gets the largest delay used, so it arrives after every
                // item message on the same handler.
                final Message msg = mForegroundHandler.obtainMessage(1);
                mForegroundHandler.sendMessageDelayed(msg, itemDelayMillis);
                mInIterator = null;
            }
        }
    }

    private static class ForegroundHandler<O> extends Handler {

        /**
         * The weak reference keeps pending messages from holding the task in memory. Once the task
         * is collected, its messages are dropped.
         */
        private WeakReference<AsyncUITask<?, ?, O>> mTask;

        public ForegroundHandler(final AsyncUITask<?, ?, O> asyncUITask) {
            super(Looper.getMainLooper());
            mTask = new WeakReference<>(asyncUITask);
        }

        @Override
        public void handleMessage(final Message msg) {
            AsyncUITask<?, ?, O> task = mTask.get();
            // After stop, any item or completion message still queued is ignored.
            if (task == null || task.isStopped()) {
                return;
            }

            if (msg.what == 1) {
                // Fin de traitement
                task.doOnComplete();
                // Stopping after completion makes any message still queued be ignored.
                task.stop();
            } else {
                // Traitement intermédiaire
                @SuppressWarnings("unchecked") final O res = (O) msg.obj;
                task = mTask.get();
                if (task == null || task.isStopped()) {
                    return;
                }

                task.doInForeground(res);
            }
        }
    }
}
