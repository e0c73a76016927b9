package net.garvotia

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Waits, up to [timeoutMillis] of real time, for work on other threads, running the main looper meanwhile. */
fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition() && System.currentTimeMillis() < end) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
