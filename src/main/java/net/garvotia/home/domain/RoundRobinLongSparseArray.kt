package net.garvotia.home.domain

import androidx.collection.LongSparseArray

/**
 * Keeps only the most recent puts; capacity must be positive, since put takes a modulo by it.
 */
class RoundRobinLongSparseArray<E>(private val capacity: Int) {

    private val array = LongSparseArray<E>(capacity)
    private val keys = LongArray(capacity)
    private var currentPosition = 0
    private var wrapped = false

    operator fun contains(key: Long): Boolean {
        return array.indexOfKey(key) > -1
    }

    operator fun get(key: Long): E? {
        return array[key]
    }

    fun put(key: Long, value: E) {
        array.put(key, value)
        keys[currentPosition] = key
        // After advancing, once the ring has wrapped, this slot holds the oldest recorded key, so it
        // is evicted now unless a newer slot records it too, leaving at most capacity - 1 entries.
        currentPosition = (currentPosition + 1) % capacity
        if (currentPosition == 0) wrapped = true

        val oldest = keys[currentPosition]
        if (wrapped && keys.count { it == oldest } == 1) array.remove(oldest)
    }
}
