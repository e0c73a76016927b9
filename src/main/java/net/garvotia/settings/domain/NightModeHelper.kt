/*
 * Decides whether the current moment falls inside a stored night window, and computes that window
 * from sun times at the center of the map bounds. registerNightTimes runs in the background and
 * stores two values in preferences: today's sunset plus 30 minutes, and tomorrow's sunrise.
 * isNight(context) reads those two values back and passes them, with the current time, to the
 * three-argument isNight. If either stored value is missing, the answer is that it is not night.
 */
package net.garvotia.settings.domain

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.garvotia.core.data.database.gateway.MetaDatabaseGateway
import net.garvotia.core.domain.CalendarUtils
import net.garvotia.core.domain.CalendarUtils.addDay
import net.garvotia.core.domain.CalendarUtils.addMinutes
import net.garvotia.settings.data.PrefUtils
import org.shredzone.commons.suncalc.SunTimes
import timber.log.Timber
import java.util.Date

class NightModeHelper {
    fun isNight(context: Context): Boolean {
        // Until registerNightTimes has stored both times at least once, this returns false.
        val sunset = PrefUtils.getSunset(context) ?: return false
        val sunrise = PrefUtils.getSunrise(context) ?: return false
        return isNight(Date(), sunset, sunrise)
    }

    /**
     * Each branch moves one end of the stored pair by one day. Example: with sunset 25/10 22:00
     * and sunrise 26/10 08:00, a time of 25/10 23:00 is before sunrise and after 24/10 22:00, so
     * the result is night.
     */
    fun isNight(now: Date, sunset: Date, sunrise: Date): Boolean {
        return if (now.before(sunrise)) {
            // 1/10 => now = 26/10 00:00, sunset = 25/10 22:00, sunrise = 26/10 8:00
            now.after(addDay(sunset, -1))
        } else if (!now.before(sunset)) {
            // 2/10 => now = 25/10 23:00, sunset = 25/10 22:00, sunrise = 26/10 8:00
            now.before(addDay(sunrise, +1))
        } else {
            false
        }
    }

    fun registerNightTimes(context: Context) {
        // Any failure is logged and leaves the previously stored times in place. This includes
        // SunTimes reporting no rise or set for the day, which makes the !! throw.
        GlobalScope.launch {
            try {
                val databaseGateway = MetaDatabaseGateway()
                val bounds = databaseGateway.getMapBounds()
                val today = CalendarUtils.today
                val tomorrow = CalendarUtils.tomorrow
                val sunTimesForToday = getSunTimes(bounds.center, today)
                val sunTimesForTomorrow = getSunTimes(bounds.center, tomorrow)
                // The night starts half an hour after today's sunset and ends at tomorrow's
                // sunrise, so the stored sunset comes before the stored sunrise.
                val sunset = addMinutes(sunTimesForToday.set!!, 30)
                val sunrise = sunTimesForTomorrow.rise!!

                PrefUtils.setSunset(context, sunset)
                PrefUtils.setSunrise(context, sunrise)
            } catch (t: Throwable) {
                Timber.w(t,"Error on registerNightTimes")
            }
        }
    }

    /**
     * Rise and set times are computed for the given date at the given coordinates, which here are
     * the center of the map bounds.
     */
    private fun getSunTimes(position: LatLng, date: Date): SunTimes {
        return SunTimes.compute()
            .on(date)
            .at(position.latitude, position.longitude)
            .execute()
    }
}
