package net.garvotia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean
import net.garvotia.bookmarks.data.BookmarksRepository
import net.garvotia.core.domain.registerLocalReceiver
import org.robolectric.Shadows.shadowOf

/** Waits, up to [timeoutMillis] of real time, for work on other threads, running the main looper meanwhile. */
fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    // The condition is checked before each sleep, so a true one returns at once. A timeout returns
    // without failing, so callers assert afterwards.
    while (!condition() && System.currentTimeMillis() < end) {
        Thread.sleep(20)
        // Runs what other threads posted to the main thread, so their results can make the
        // condition true.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * A flag set by the next bookmarks change. The app's start reads the bookmarks file into the database and then
 * broadcasts the change; a test waits for this flag before it bookmarks, as a user comes after the start.
 */
fun Context.bookmarksChanged(): AtomicBoolean {
    val changed = AtomicBoolean()
    // Must be called before the change it waits for, since an earlier broadcast is not seen.
    registerLocalReceiver(object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) = changed.set(true)
    }, IntentFilter(BookmarksRepository.ACTION_BOOKMARKS_CHANGED))
    return changed
}
