/*
 * Empties the receiver, then adds every given item to it.
 */
package net.garvotia.core.domain

fun <T> MutableCollection<T>.replaceAll(items: Collection<T>) {
    clear()
    addAll(items)
}
