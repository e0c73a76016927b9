package net.garvotia.core.data.database;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.AbstractQueuedSynchronizer;

/**
 * This is a counter latch implementation using the {@link AbstractQueuedSynchronizer}.
 * It allows a thread to wait on "count becomes zero" condition.
*/
public class CounterLatch {
    /** Synchronization control. */
    private class Sync extends AbstractQueuedSynchronizer {
        public Sync() {
            super();
        }

        /** Succeeds only once the count has dropped to zero. */
        protected int tryAcquireShared(int ignore) {
            return count.get() > 0 ? -1 : 1;
        }

        /**
         * Always true, so every release wakes waiters, who then recheck count in tryAcquireShared.
         */
        protected boolean tryReleaseShared(int ignore) {
            return true;
        }
    }
    private final AtomicLong count;
    private final Sync sync;
    /**
     * A starting value of zero or less lets await return at once.
     */
    public CounterLatch(long value) {
        this.count = new AtomicLong(value);
        this.sync = new Sync();
    }

    /**
     * Returns immediately while count is zero or below; throws if interrupted while blocked.
     */
    public void await() throws InterruptedException {
        sync.acquireSharedInterruptibly(1);
    }

    public long countUp() {
        // Increment count, wakeup all waiters when count is initially 0.
        long c = count.getAndIncrement();
        if (c == 0) sync.releaseShared(0);
        return c;
    }

    public long countDown() {
        // decrement, wakeup all waiters when count is 0
        long c = count.getAndDecrement();
        // c == 1 means this call reached zero; further decrements below zero release nothing.
        if (c == 1) sync.releaseShared(0);
        return c;
    }

    public long getCount() {
        return count.get();
    }
}
