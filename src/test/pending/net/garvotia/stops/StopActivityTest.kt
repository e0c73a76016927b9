package net.garvotia.stops

import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import net.garvotia.HostRunner
import net.garvotia.R
import net.garvotia.stops.ui.StopActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The stop screen opened with its route, direction and stop codes shows that stop of the made-up network. */
@RunWith(HostRunner::class)
class StopActivityTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun stopCodesOpenTheStopWithItsDirection() {
        val activity = Robolectric.buildActivity(StopActivity::class.java, StopActivity.create(context, "1", "1", "GACE1")).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Gare Centrale", activity.findViewById<TextView>(R.id.headerTitle).text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.headerSubtitle).text.endsWith("Hôpital Nord"))
    }

    @Test
    fun unknownStopClosesTheScreen() {
        val activity = Robolectric.buildActivity(StopActivity::class.java, StopActivity.create(context, "1", "1", "NOPE")).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(activity.isFinishing)
    }
}
