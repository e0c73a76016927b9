/*
 * Keeps queries and database setup apart with two counters under one lock. Each side waits on the
 * other's counter and then raises its own, which the matching release call lowers.
 */
package net.garvotia.core.data.database

class QuerySetupLock {
    private val queryLatch = CounterLatch(0L)
    private val setupLatch = CounterLatch(0L)
    private val lock = Object()

    /**
     * Raises the query count only after action returns, so the caller must call releaseQuery
     * afterwards.
     */
    fun <T> awaitSetupForQuery(action: () -> T): T {
        synchronized(lock) {
            setupLatch.await()
            return action().also {
                queryLatch.countUp()
            }
        }
    }

    @Throws(InterruptedException::class)
    fun awaitQueryForSetup() {
        synchronized(lock) {
            queryLatch.await()
            setupLatch.countUp()
        }
    }

    fun releaseQuery() {
        queryLatch.countDown()
    }

    fun releaseSetup() {
        setupLatch.countDown()
    }
}
