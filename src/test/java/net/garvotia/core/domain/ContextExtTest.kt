/*
 * Exercises the Context extensions for local broadcasts and for reading the device configuration.
 * The broadcast test registers a receiver, sends one non-matching and one matching action, and
 * drains the main looper. It then unregisters the receiver and sends again, so only the one
 * matching delivery made while registered may be recorded. The configuration tests compare
 * isTablet and isNightMode against Robolectric resource qualifiers.
 */
package net.garvotia.core.domain

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import net.garvotia.HostRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(HostRunner::class)
class ContextExtTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun localBroadcastReachesRegisteredReceiverUntilUnregistered() {
        val received = mutableListOf<String>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received += intent.action!!
            }
        }
        context.registerLocalReceiver(receiver, IntentFilter("test.ACTION"))

        context.sendLocalBroadcast(Intent("test.OTHER"))
        context.sendLocalBroadcast(Intent("test.ACTION"))
        // Idling the main looper runs any delivery queued on it, so the receiver sees both earlier
        // sends before it is unregistered.
        shadowOf(Looper.getMainLooper()).idle()
        context.unregisterLocalReceiver(receiver)
        context.sendLocalBroadcast(Intent("test.ACTION"))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("test.ACTION"), received)
    }

    @Test
    @Config(qualifiers = "sw600dp-night")
    fun tabletAndNightModeFollowTheConfiguration() {
        assertEquals(true, context.isTablet())
        assertEquals(true, context.isNightMode())
    }

    @Test
    fun phoneInDayMode() {
        // With no qualifiers, the default configuration must read as neither tablet nor night
        // mode.
        assertEquals(false, context.isTablet())
        assertEquals(false, context.isNightMode())
    }
}
