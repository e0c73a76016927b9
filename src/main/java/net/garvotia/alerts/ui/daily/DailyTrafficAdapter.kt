/*
 * Sorts alerts into section headers by how their dates relate to tomorrow, fixed when the adapter
 * is created.
 */
package net.garvotia.alerts.ui.daily

import android.content.Context
import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.ui.TrafficsAdapter
import net.garvotia.core.domain.CalendarUtils
import java.util.Date

class DailyTrafficAdapter(context: Context) : TrafficsAdapter(context) {

    private val tomorrow: Date = CalendarUtils.addDay(Date(), 1)

    // 7: starts and ends tomorrow, 5: starts tomorrow, 6: otherwise
    override fun getHeaderId(item: Alert): Long {
        return when {
            // Checked before the start-only case, or an alert lying wholly within tomorrow would
            // get header 5.
            CalendarUtils.isSameDay(item.dateStart, tomorrow) && CalendarUtils.isSameDay(item.dateEnd, tomorrow) -> 7L
            CalendarUtils.isSameDay(item.dateStart, tomorrow) -> 5L
            else -> 6L
        }
    }

}
