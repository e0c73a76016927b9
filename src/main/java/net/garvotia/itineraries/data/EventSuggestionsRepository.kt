/*
 * Holds a fixed in-memory list of event suggestions and turns those running right now, whose app
 * is installed or unnamed, into event-type Equipment entries. getOngoingSuggestions passes the
 * list through a time filter, a package filter using isPackageInstalled, and a mapping step.
 * Nothing is cached, so each call reads the clock and the package manager again.
 */
package net.garvotia.itineraries.data

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.itineraries.data.model.EventSuggestion

/**
 * Manages a list of special events suggestions for itineraries.
 */
class EventSuggestionsRepository {

    companion object {
        private const val ZONE_ID = "Europe/Paris"
    }

    /**
     * Dates are pinned to the Paris zone, so the window is the same pair of instants on any
     * device.
     */
    private val eventSuggestions: List<EventSuggestion> = run {
        val startDevFest = LocalDateTime.of(2023, 10, 18, 0, 0)
            .atZone(ZoneId.of(ZONE_ID))
        val endDevFest = LocalDateTime.of(2023, 10, 21, 0, 0)
            .atZone(ZoneId.of(ZONE_ID))

        listOf(
            EventSuggestion(
                name = "DevFest",
                address = "Cité des Congrès, Nantes",
                lat = 47.2128399,
                lon = -1.5456371,
                startDate = startDevFest,
                endDate = endDevFest,
                packageName = "com.gdgnantes.devfest.androidapp",
            )
        )
    }

    fun getOngoingSuggestions(context: Context): List<Equipment> {
        // The lambdas below destructure EventSuggestion by position, so startDate, endDate and
        // packageName must stay its fifth, sixth and seventh constructor parameters.
        return eventSuggestions
            // Filter ongoing events
            .filter { (_, _, _, _, startDate, endDate) ->
                val now = ZonedDateTime.now()
                // Compared by instant, so the device zone doesn't change the result; both ends are
                // inclusive.
                now >= startDate && now <= endDate
            }
            // Filter for installed apps
            .filter { (_, _, _, _, _, _, packageName) ->
                packageName == null || context.isPackageInstalled(packageName)
            }
            // Convert to equipment
            .map { (name, address, lat, lon) ->
                Equipment(
                    id = System.currentTimeMillis(),
                    type = Equipment.Type.TYPE_EVENT,
                    name = name,
                    address = address,
                    latitude = lat,
                    longitude = lon,
                )
            }
    }

    /**
     * From Tiramisu on, the PackageInfoFlags overload is used and the int overload before it; only
     * NameNotFoundException means not installed.
     */
    private fun Context.isPackageInstalled(packageName: String): Boolean = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(1))
        } else {
            packageManager.getPackageInfo(packageName, 1)
        }
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }
}
