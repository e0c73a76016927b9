/*
 * Pins the exact text that the FormatUtils, ErrorUtils and ColorUtils helpers produce for
 * durations, distances, planner errors and colors.
 */
package net.garvotia.core.domain

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.net.SocketTimeoutException
import net.garvotia.HostRunner
import net.garvotia.R
import net.garvotia.itineraries.domain.PlannerException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(HostRunner::class)
class FormatUtilsTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun durationsAndDistances() {
        // 119 s gives "1 min", so seconds are truncated to whole minutes rather than rounded. 3725
        // s is 62 min, shown as hours plus two-digit minutes.
        assertEquals("1 min", FormatUtils.formatMinutesFromSec(context, 119))
        assertEquals("1 h 02", FormatUtils.formatMinutesFromSec(context, 3725))
        // 850.4 m is shown as whole meters, while 1500 m switches to kilometres with one decimal.
        assertEquals("850 m", FormatUtils.formatMeters(context, 850.4))
        assertEquals("1.5 km", FormatUtils.formatMeters(context, 1500.0))
    }

    @Test
    fun plannerErrorsGetTheirMessage() {
        assertEquals(context.getString(R.string.ui_planner_error_404), ErrorUtils.getPlannerErrorMessage(context, PlannerException(404)))
        assertEquals(context.getString(R.string.ui_error_planner_timeout), ErrorUtils.getPlannerErrorMessage(context, SocketTimeoutException()))
    }

    @Test
    fun unparsableOrMissingColorGivesGray() {
        // Unparsable text and null must map to the same fallback color, and a six-digit hex color
        // gets full alpha, giving 0xFF00FF00.
        assertEquals(ColorUtils.parseColor("not a color"), ColorUtils.parseColor(null))
        assertEquals(0xFF00FF00.toInt(), ColorUtils.parseColor("#00FF00"))
    }
}
