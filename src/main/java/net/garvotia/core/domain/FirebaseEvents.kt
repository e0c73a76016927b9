/*
 * Sends the app's analytics events to Firebase Analytics. Apart from the overload that takes a raw
 * name, each public log method builds a new CustomContentViewEvent from one of the event-name
 * constants at the bottom. It fills that event's Bundle through chained putters with ids, names or
 * attributes read from the domain object, then hands it to the private logContentView. That method
 * looks up FirebaseAnalytics and logs the name with the bundle. Nothing is kept between calls,
 * since every call builds its own bundle, but the default FirebaseApp must be initialized before
 * any method here runs.
 */
package net.garvotia.core.domain

import android.os.Bundle
import com.android.billingclient.api.Purchase
import com.google.android.gms.wearable.Node
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Locale
import java.util.concurrent.TimeUnit
import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.data.model.AlertCommentView
import net.garvotia.alerts.data.model.RouteEntity
import net.garvotia.core.data.model.LatLngExt
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.itineraries.data.model.Itinerary
import net.garvotia.itineraries.data.model.OptimizeType
import net.garvotia.itineraries.data.model.TransitModes
import net.garvotia.routes.data.model.Route
import net.garvotia.schedules.data.model.Schedule
import net.garvotia.stops.data.model.Stop

/**
 * Holds only constants and methods, so callers need no setup here beyond Firebase initialization.
 */
object FirebaseEvents {
    /**
     * Logs an event whose name is the given string exactly, with an empty bundle, bypassing the
     * name constants below.
     */
    fun logContentView(view: String) {
        logContentView(CustomContentViewEvent(view))
    }

    private fun logContentView(event: CustomContentViewEvent) {
        // Resolves the analytics instance from the default app's application context on each call;
        // FirebaseApp.getInstance() throws IllegalStateException if the default app was never
        // initialized.
        FirebaseAnalytics.getInstance(FirebaseApp.getInstance().applicationContext).logEvent(event.eventName, event.bundle)
    }

    fun logRouteView(route: Route) {
        // Content name and id both come from the route letter: for letter "C" the name is "Route
        // C" and the id "route-C". Locale.ENGLISH keeps the formatting independent of the device
        // language.
        logContentView(
            CustomContentViewEvent(VIEW_ROUTE)
                .putContentName(String.format(Locale.ENGLISH, "Route %s", route.letter))
                .putContentId(String.format(Locale.ENGLISH, ID_VIEW_ROUTE, route.letter))
        )
    }

    /**
     * The id joins route letter, direction code and stop code in that order, e.g. "A", 1 and "X12"
     * give "getSchedules-A-1-X12". The name wraps each part in single quotes, which keeps empty
     * parts visible as ''.
     */
    fun logSchedulesView(stop: Stop) {
        logContentView(
            CustomContentViewEvent(VIEW_SCHEDULES)
                .putContentName(
                    String.format(
                        Locale.ENGLISH,
                        "'%s' '%s' '%s'",
                        stop.routeLetter,
                        stop.directionName,
                        stop.name
                    )
                )
                .putContentId(
                    String.format(
                        Locale.ENGLISH,
                        ID_VIEW_SCHEDULES,
                        stop.routeLetter,
                        stop.directionCode,
                        stop.stopCode
                    )
                )
        )
    }

    /**
     * The id pairs the equipment type's ordinal with the equipment id, e.g. ordinal 2 and id 15
     * give "stoparea-2-15", so reordering the type's constants changes the ids logged from then
     * on. The %d slot needs an integral id, or String.format throws
     * IllegalFormatConversionException.
     */
    fun logStopArea(equipment: Equipment) {
        logContentView(
            CustomContentViewEvent(VIEW_STOP_AREA)
                .putContentName(String.format("'%s' (%s)", equipment.name, equipment.type.name))
                .putContentId(
                    String.format(
                        Locale.ENGLISH,
                        ID_VIEW_STOP_AREA,
                        equipment.type.ordinal,
                        equipment.id
                    )
                )
        )
    }

    /**
     * Same name and id layout as the schedules view but under the stoppoint prefix, e.g.
     * "stoppoint-A-1-X12"; both formats here run with the device's default locale.
     */
    fun logStopPoint(stop: Stop) {
        logContentView(
            CustomContentViewEvent(VIEW_STOP_POINT)
                .putContentName(
                    String.format(
                        "'%s' '%s' '%s'",
                        stop.routeLetter,
                        stop.directionName,
                        stop.name
                    )
                )
                .putContentId(
                    String.format(ID_VIEW_STOP_POINT, stop.routeLetter, stop.directionCode, stop.stopCode)
                )
        )
    }

    /**
     * The content name is the equipment name as-is; the id has the form "getPark-<type
     * ordinal>-<id>", e.g. ordinal 0 and id 7 give "getPark-0-7".
     */
    fun logParkView(equipment: Equipment) {
        logContentView(
            CustomContentViewEvent(VIEW_PARK)
                .putContentName(equipment.name)
                .putContentId(
                    String.format(
                        Locale.ENGLISH,
                        ID_VIEW_PARK,
                        equipment.type.ordinal,
                        equipment.id
                    )
                )
        )
    }

    fun logTrafficPost(alert: Alert) {
        // Messages of 100 characters or more are cut and end with an ellipsis
        val message = getTagAndMessage(alert).let {
            // The cut keeps 98 characters and appends one ellipsis character, so a 150-character
            // text becomes 99 characters long, while a 99-character text passes unchanged.
            if (it.length >= 100) {
                it.substring(0, 98) + "…"
            } else {
                it
            }
        }

        val event = CustomContentViewEvent(VIEW_TRAFFIC_POST)
            .putCustomAttribute("message", message)

        // Route, direction and stop codes are read only from the first alert entity. Each key is
        // left out of the bundle when its code is null, and none are added when there is no first
        // entity.
        alert.firstAlertEntity?.let {
            if (it.routeCode != null) {
                event.putCustomAttribute("routeCode", it.routeCode!!)
            }
            if (it.directionCode != null) {
                event.putCustomAttribute("directionCode", it.directionCode!!)
            }
            if (it.stopCode != null) {
                event.putCustomAttribute("stopCode", it.stopCode!!)
            }
        }
        logContentView(event)
    }

    // Builds "TAG : message", or whichever of the two is present
    private fun getTagAndMessage(alert: Alert): String {
        val tag = alert.tag
        val message = alert.message

        // Examples: a tag named X with message "Delay" gives "X : Delay", a tag alone gives its
        // name, a message alone gives the message, and both null give an empty string. The outer
        // check ensures message is non-null whenever tag is null, so message!! cannot throw there.
        return if ((tag != null) || (message != null)) {
            tag?.let { t ->
                message?.let { t.name + " : " + message } ?: t.name
            } ?: message!!
        } else {
            ""
        }
    }

    /**
     * Sends the equipment type by its name and the equipment name as-is. The open event below
     * carries the same two keys, so only the event name tells the two apart.
     */
    fun logMapEquipmentExpand(equipment: Equipment) {
        logContentView(
            CustomContentViewEvent(VIEW_MAP_EQUIPMENT_EXPAND)
                .putCustomAttribute("type", equipment.type.name)
                .putCustomAttribute("name", equipment.name)
        )
    }

    fun logMapEquipmentOpen(equipment: Equipment) {
        logContentView(
            CustomContentViewEvent(VIEW_MAP_EQUIPMENT_OPEN)
                .putCustomAttribute("type", equipment.type.name)
                .putCustomAttribute("name", equipment.name)
        )
    }

    /**
     * Records the order id and only the first product id of the purchase; first() throws
     * NoSuchElementException if skus is empty.
     */
    fun logDonation(purchase: Purchase) {
        logContentView(
            CustomContentViewEvent(VIEW_DONATION)
                .putCustomAttribute("orderId", purchase.orderId)
                .putCustomAttribute("sku", purchase.skus.first())
        )
    }

    fun logItineraryRequest(
        from: LatLngExt,
        to: LatLngExt,
        arriveBy: Boolean,
        isLastTrip: Boolean,
        transitModes: TransitModes,
        optimizeType: OptimizeType,
        bannedRoutes: Collection<Route>,
        viewAsList: Boolean
    ) {
        // The two points are reduced to their labels and the banned routes to a count, e.g. three
        // routes give "3". Flags go in as the strings "true" or "false", and the optimize type
        // goes in by its name.
        logContentView(
            CustomContentViewEvent(VIEW_ITINERARY_REQUEST)
                .putCustomAttribute("from", from.label)
                .putCustomAttribute("to", to.label)
                .putCustomAttribute("arriveBy", arriveBy.toString())
                .putCustomAttribute("isLastTrip", isLastTrip.toString())
                .putCustomAttribute("transitModes", transitModes.toString())
                .putCustomAttribute("optimizeType", optimizeType.name)
                .putCustomAttribute("bannedRoutesCount", bannedRoutes.size.toString())
                .putCustomAttribute("viewAsList", viewAsList.toString())
        )
    }

    /**
     * A null event is still stored under the "event" key as a null string entry.
     */
    fun logSupportEvent(event: String?) {
        logContentView(
            CustomContentViewEvent(VIEW_SUPPORT_EVENT)
                .putCustomAttribute("event", event)
        )
    }

    /**
     * The delay goes in as an Int here, while itinerary reminders store theirs as text. Anyone
     * reading both events sees different value types under the same "delay" key.
     */
    fun logScheduleReminder(schedule: Schedule, delay: Int) {
        logContentView(
            CustomContentViewEvent(VIEW_SCHEDULE_REMINDER)
                .putCustomAttribute("stopId", schedule.stopId)
                .putCustomAttribute("delay", delay)
        )
    }

    /**
     * The itinerary id is logged in hexadecimal, e.g. 255 becomes "ff" and -1 becomes "ffffffff".
     * The duration is requested in minutes, and its return type decides which putter overload
     * runs.
     */
    fun logItineraryReminder(itinerary: Itinerary, delay: Int) {
        logContentView(
            CustomContentViewEvent(VIEW_ITINERARY_REMINDER)
                .putCustomAttribute("itineraryId", Integer.toHexString(itinerary.id))
                .putCustomAttribute("itineraryDuration", itinerary.getDuration(TimeUnit.MINUTES))
                .putCustomAttribute("delay", delay.toString())
        )
    }

    /**
     * Carries the same hexadecimal id and minute duration as the reminder event, plus a status of
     * ADDED or REMOVED taken from the flag.
     */
    fun logItineraryBookmark(itinerary: Itinerary, added: Boolean) {
        logContentView(
            CustomContentViewEvent(VIEW_ITINERARY_BOOKMARK)
                .putCustomAttribute("itineraryId", Integer.toHexString(itinerary.id))
                .putCustomAttribute("itineraryDuration", itinerary.getDuration(TimeUnit.MINUTES))
                .putCustomAttribute("status", if (added) "ADDED" else "REMOVED")
        )
    }

    /**
     * Only the hexadecimal itinerary id is sent, with no duration.
     */
    fun logItineraryShare(itinerary: Itinerary) {
        logContentView(
            CustomContentViewEvent(VIEW_ITINERARY_SHARE)
                .putCustomAttribute("itineraryId", Integer.toHexString(itinerary.id))
        )
    }

    fun logSystemNotificationReceived(action: String?) {
        logContentView(
            CustomContentViewEvent(VIEW_SYSTEM_NOTIFICATION_RECEIVED)
                .putCustomAttribute("action", action)
        )
    }

    /**
     * Passes alert.id with its own type, so the overload follows that type. The share, translate,
     * like and dislike alert events convert the same id to a string first, so "id" holds different
     * value types across events.
     */
    fun logAlertNotificationReceived(alert: Alert) {
        logContentView(
            CustomContentViewEvent(VIEW_ALERT_NOTIFICATION_RECEIVED)
                .putCustomAttribute("id", alert.id)
        )
    }

    fun logAlertNotificationDisplayed(alert: Alert) {
        logContentView(
            CustomContentViewEvent(VIEW_ALERT_NOTIFICATION_DISPLAYED)
                .putCustomAttribute("id", alert.id)
        )
    }

    fun logAlertNotificationEnabled(enabled: Boolean) {
        logContentView(
            CustomContentViewEvent(VIEW_ALERT_NOTIFICATION_ENABLED)
                .putCustomAttribute("enabled", enabled.toString())
        )
    }

    /**
     * Sends the comment id under "alertCommentId" next to its parent alert id. The share,
     * translate, like and dislike comment events put the comment id under "id" instead.
     */
    fun logAlertCommentNotificationDisplayed(alertCommentView: AlertCommentView) {
        logContentView(
            CustomContentViewEvent(VIEW_ALERT_COMMENT_NOTIFICATION_DISPLAYED)
                .putCustomAttribute("alertId", alertCommentView.alertId)
                .putCustomAttribute("alertCommentId", alertCommentView.alertCommentId)
        )
    }

    fun logAlertShare(alert: Alert) {
        logContentView(
            CustomContentViewEvent(VIEW_ALERT_SHARE)
                .putCustomAttribute("id", alert.id.toString())
        )
    }

    fun logAlertTranslate(alert: Alert) {
        logContentView(
            CustomContentViewEvent(VIEW_ALERT_TRANSLATE)
                .putCustomAttribute("id", alert.id.toString())
        )
    }

    fun logAlertCommentShare(alertCommentView: AlertCommentView) {
        logContentView(
            CustomContentViewEvent(VIEW_ALERT_COMMENT_SHARE)
                .putCustomAttribute("id", alertCommentView.alertCommentId)
                .putCustomAttribute("alertId", alertCommentView.alertId)
        )
    }

    fun logAlertCommentTranslate(alertCommentView: AlertCommentView) {
        logContentView(
            CustomContentViewEvent(VIEW_ALERT_COMMENT_TRANSLATE)
                .putCustomAttribute("id", alertCommentView.alertCommentId)
                .putCustomAttribute("alertId", alertCommentView.alertId)
        )
    }

    fun logAlertLike(alert: Alert) {
        logContentView(
            CustomContentViewEvent(VIEW_ALERT_LIKE)
                .putCustomAttribute("id", alert.id.toString())
        )
    }

    fun logAlertDislike(alert: Alert) {
        logContentView(
            CustomContentViewEvent(VIEW_ALERT_DISLIKE)
                .putCustomAttribute("id", alert.id.toString())
        )
    }

    fun logAlertCommentLike(alertCommentView: AlertCommentView) {
        logContentView(
            CustomContentViewEvent(VIEW_ALERT_COMMENT_LIKE)
                .putCustomAttribute("id", alertCommentView.alertCommentId)
                .putCustomAttribute("alertId", alertCommentView.alertId)
        )
    }

    fun logAlertCommentDislike(alertCommentView: AlertCommentView) {
        logContentView(
            CustomContentViewEvent(VIEW_ALERT_COMMENT_DISLIKE)
                .putCustomAttribute("id", alertCommentView.alertCommentId)
                .putCustomAttribute("alertId", alertCommentView.alertId)
        )
    }

    fun logDailyAlertNotificationEnabled(enabled: Boolean) {
        logContentView(
            CustomContentViewEvent(VIEW_DAILY_ALERT_NOTIFICATION_ENABLED)
                .putCustomAttribute("enabled", enabled.toString())
        )
    }

    /**
     * Sends no attributes, so the bundle is empty.
     */
    fun logDailyAlertDisplayed() {
        logContentView(CustomContentViewEvent(VIEW_DAILY_ALERT_DISPLAYED))
    }

    fun logRealtimeSchedulesEnabled(enabled: Boolean) {
        logContentView(
            CustomContentViewEvent(VIEW_REALTIME_SCHEDULES_ENABLED)
                .putCustomAttribute("enabled", enabled.toString())
        )
    }

    /**
     * Source defaults to null, and a null source is still stored under the "source" key.
     */
    fun logNotificationTimeSlotDisplay(source: String? = null) {
        logContentView(
            CustomContentViewEvent(VIEW_NOTIFICATION_TIME_SLOT_DISPLAY)
                .putCustomAttribute("source", source)
        )
    }

    fun logNotificationTimeSlotAdd() {
        logContentView(CustomContentViewEvent(VIEW_NOTIFICATION_TIME_SLOT_ADD))
    }

    fun logNotificationDisplayMode(mode: String?) {
        logContentView(
            CustomContentViewEvent(VIEW_NOTIFICATION_DISPLAY_MODE)
                .putCustomAttribute("mode", mode)
        )
    }

    /**
     * Stored with putLong, so the value keeps its numeric type; the unit is whatever the caller
     * measured.
     */
    fun logStartupTime(time: Long) {
        logContentView(
            CustomContentViewEvent(VIEW_STARTUP_TIME)
                .putCustomAttribute("time", time)
        )
    }

    fun logDatabaseUpdateScheduled(delay: Long?) {
        val event = CustomContentViewEvent(VIEW_DATABASE_UPDATE_SCHEDULED)
        // The delay key is omitted when null, because the Long overload only takes a non-null
        // value; a delay of 0 is still recorded.
        if (delay != null) {
            event.putCustomAttribute("delay", delay)
        }
        logContentView(event)
    }

    fun logDatabaseUpdateSuccess() {
        logContentView(CustomContentViewEvent(VIEW_DATABASE_UPDATE_SUCCESS))
    }

    fun logNightModeChanged(mode: String?) {
        logContentView(
            CustomContentViewEvent(VIEW_NIGHT_MODE_CHANGED)
                .putCustomAttribute("mode", mode)
        )
    }

    fun logTripTrackerStart() {
        logContentView(CustomContentViewEvent(VIEW_TRIP_TRACKER_START))
    }

    /**
     * The flag is stored as the text "true" or "false", not as a boolean.
     */
    fun logTripTrackerStop(manually: Boolean) {
        logContentView(
            CustomContentViewEvent(VIEW_TRIP_TRACKER_STOP)
                .putCustomAttribute("manually", manually.toString())
        )
    }

    fun logTripTrackerCrowd() {
        logContentView(CustomContentViewEvent(VIEW_TRIP_TRACKER_CROWD))
    }

    fun logInAppUpdateAccepted(accepted: Boolean) {
        logContentView(
            CustomContentViewEvent(VIEW_IN_APP_UPDATE_ACCEPTED)
                .putCustomAttribute("accepted", accepted.toString())
        )
    }

    /**
     * Staleness days go in as text, e.g. 4 becomes "4"; a null mode is stored as a null string
     * entry.
     */
    fun logInAppUpdateAvailable(mode: String?, stalenessDays: Int) {
        logContentView(
            CustomContentViewEvent(VIEW_IN_APP_UPDATE_AVAILABLE)
                .putCustomAttribute("mode", mode)
                .putCustomAttribute("stalenessDays", stalenessDays.toString())
        )
    }

    /**
     * Only the number of nodes is sent, as an Int, so an empty list logs 0.
     */
    fun logWearable(nodes: List<Node>) {
        logContentView(
            CustomContentViewEvent(VIEW_WEARABLE)
                .putCustomAttribute("count", nodes.size)
        )
    }

    fun logTrackerShare() {
        logContentView(CustomContentViewEvent(VIEW_TRACKER_SHARE))
    }

    fun logChangeLogLearnMoreClicked() {
        logContentView(CustomContentViewEvent(VIEW_CHANGE_LOG_LEARN_MORE_CLICKED))
    }

    fun logChangeLogInstallOnWatchClicked() {
        logContentView(CustomContentViewEvent(VIEW_CHANGE_LOG_INSTALL_ON_WATCH_CLICKED))
    }

    /**
     * Built by string concatenation rather than the ID_VIEW_ROUTE template. The id uses the route
     * code and the name uses the route label, e.g. code "12" gives "route-12", sharing the prefix
     * of route views that are keyed by letter.
     */
    fun logAlertRouteClicked(route: RouteEntity) {
        logContentView(
            CustomContentViewEvent(VIEW_ALERT_ROUTE_CLICKED)
                .putContentName("Route " + route.routeLabel)
                .putContentId("route-" + route.routeCode)
        )
    }

    /**
     * Logs the worker-run event, whose name constant is declared among the id templates below.
     */
    fun logAlertUpdateRun() {
        logContentView(CustomContentViewEvent(VIEW_ALERT_UPDATER_WORKER_RUN))
    }

    /**
     * Event names passed to logEvent. Analytics groups data by these strings, so changing one
     * starts a new series and leaves data logged under the old name in place.
     */
    private const val VIEW_SCHEDULES = "SchedulesView"
    private const val VIEW_ROUTE = "RouteView"
    private const val VIEW_PARK = "ParkView"
    private const val VIEW_STOP_AREA = "StopAreaView"
    private const val VIEW_STOP_POINT = "StopPointView"
    private const val VIEW_MAP_EQUIPMENT_OPEN = "MapEquipmentOpen"
    private const val VIEW_MAP_EQUIPMENT_EXPAND = "MapEquipmentExpand"
    private const val VIEW_TRAFFIC_POST = "LiveNews"
    private const val VIEW_SUPPORT_EVENT = "SupportEvent"
    private const val VIEW_ITINERARY_REQUEST = "ItineraryRequest"
    private const val VIEW_ITINERARY_REMINDER = "ItineraryReminder"
    private const val VIEW_ITINERARY_BOOKMARK = "ItineraryBookmark"
    private const val VIEW_ITINERARY_SHARE = "ItineraryShare"
    private const val VIEW_DONATION = "Donation"
    private const val VIEW_SCHEDULE_REMINDER = "ScheduleReminder"
    private const val VIEW_SYSTEM_NOTIFICATION_RECEIVED = "SystemNotificationReceived"
    private const val VIEW_ALERT_NOTIFICATION_RECEIVED = "AlertNotificationReceived"
    private const val VIEW_ALERT_NOTIFICATION_DISPLAYED = "AlertNotificationDisplayed"
    private const val VIEW_ALERT_COMMENT_NOTIFICATION_DISPLAYED = "AlertCommentNotificationDisplayed"
    private const val VIEW_ALERT_NOTIFICATION_ENABLED = "AlertNotificationEnabled"
    private const val VIEW_ALERT_COMMENT_SHARE = "AlertCommentShare"
    private const val VIEW_ALERT_COMMENT_TRANSLATE = "AlertCommentTranslate"
    private const val VIEW_ALERT_SHARE = "AlertShare"
    private const val VIEW_ALERT_TRANSLATE = "AlertTranslate"
    private const val VIEW_ALERT_LIKE = "AlertLike"
    private const val VIEW_ALERT_DISLIKE = "AlertDislike"
    private const val VIEW_ALERT_COMMENT_LIKE = "AlertCommentLike"
    private const val VIEW_ALERT_COMMENT_DISLIKE = "AlertCommentDislike"
    private const val VIEW_REALTIME_SCHEDULES_ENABLED = "RealtimeSchedulesEnabled"
    private const val VIEW_NOTIFICATION_TIME_SLOT_DISPLAY = "NotificationTimeSlotDisplay"
    private const val VIEW_NOTIFICATION_TIME_SLOT_ADD = "NotificationTimeSlotAdd"
    private const val VIEW_NOTIFICATION_DISPLAY_MODE = "NotificationDisplayMode"
    private const val VIEW_DAILY_ALERT_NOTIFICATION_ENABLED = "DailyAlertNotificationEnabled"
    private const val VIEW_DAILY_ALERT_DISPLAYED = "DailyAlertDisplayed"
    private const val VIEW_STARTUP_TIME = "StartupTime"
    private const val VIEW_DATABASE_UPDATE_SCHEDULED = "DatabaseUpdateScheduled"
    private const val VIEW_DATABASE_UPDATE_SUCCESS = "DatabaseUpdateSuccess"
    private const val VIEW_NIGHT_MODE_CHANGED = "NightModeChanged"
    private const val VIEW_TRIP_TRACKER_START = "TripTrackerStart"
    private const val VIEW_TRIP_TRACKER_STOP = "TripTrackerStop"
    private const val VIEW_TRIP_TRACKER_CROWD = "TripTrackerCrowd"
    private const val VIEW_IN_APP_UPDATE_AVAILABLE = "InAppUpdateAvailable"
    private const val VIEW_IN_APP_UPDATE_ACCEPTED = "InAppUpdateAccepted"
    private const val VIEW_WEARABLE = "Wearable"
    private const val VIEW_TRACKER_SHARE = "TrackerShare"
    private const val VIEW_ALERT_ROUTE_CLICKED = "AlertRouteClicked"
    private const val VIEW_CHANGE_LOG_LEARN_MORE_CLICKED = "ChangeLogLearnMoreClicked"
    private const val VIEW_CHANGE_LOG_INSTALL_ON_WATCH_CLICKED = "ChangeLogInstallOnWatchClicked"

    /**
     * Format templates for content ids. The log methods fill the %s and %d slots in argument
     * order, and each %d slot needs an integral argument.
     */
    private const val ID_VIEW_SCHEDULES = "getSchedules-%s-%s-%s"
    private const val ID_VIEW_ROUTE = "route-%s"
    private const val ID_VIEW_PARK = "getPark-%s-%d"
    private const val ID_VIEW_STOP_AREA = "stoparea-%s-%d"
    private const val ID_VIEW_STOP_POINT = "stoppoint-%s-%s-%s"
    /**
     * An event name, not an id template, even though it sits with them.
     */
    private const val VIEW_ALERT_UPDATER_WORKER_RUN = "AlertUpdaterWorkerRun"

    /**
     * Fluent builder for one event: every putter writes into the same Bundle and returns this, so
     * chained calls add up and a repeated key keeps the last value. Content id and name use the
     * fixed keys "id" and "name", which are also keys some events set through putCustomAttribute.
     */
    private class CustomContentViewEvent constructor(val eventName: String) {

        /**
         * Created empty for each event and passed straight to logEvent, so an event with no putter
         * calls logs an empty bundle.
         */
        val bundle: Bundle = Bundle()

        /**
         * Stores text. A null value is kept as a null entry rather than skipped.
         */
        fun putCustomAttribute(key: String?, value: String?): CustomContentViewEvent {
            bundle.putString(key, value)
            return this
        }

        /**
         * The numeric overloads keep the value's type in the bundle instead of turning it into
         * text; Kotlin picks the overload from the argument's static type.
         */
        fun putCustomAttribute(key: String?, value: Int): CustomContentViewEvent {
            bundle.putInt(key, value)
            return this
        }

        fun putCustomAttribute(key: String?, value: Long): CustomContentViewEvent {
            bundle.putLong(key, value)
            return this
        }

        fun putContentId(id: String?): CustomContentViewEvent {
            bundle.putString("id", id)
            return this
        }

        fun putContentName(name: String?): CustomContentViewEvent {
            bundle.putString("name", name)
            return this
        }
    }
}
