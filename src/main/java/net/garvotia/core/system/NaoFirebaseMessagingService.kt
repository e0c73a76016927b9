package net.garvotia.core.system

import android.preference.PreferenceManager
import android.text.TextUtils
import androidx.core.content.edit
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.HashSet
import java.util.Locale
import net.garvotia.AppScope
import net.garvotia.MainApplication
import net.garvotia.R
import net.garvotia.alerts.data.AlertsRepository
import net.garvotia.alerts.data.database.AlertsDatabaseGateway
import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.data.model.AlertCommentView
import net.garvotia.alerts.data.model.AlertEntity
import net.garvotia.alerts.domain.AlertCommentNotificationManager
import net.garvotia.alerts.domain.AlertNotificationsManager
import net.garvotia.alerts.system.AlertUpdaterWorker
import net.garvotia.core.data.database.gateway.MetaDatabaseGateway
import net.garvotia.core.domain.CrashlyticsUtils
import net.garvotia.core.domain.FirebaseEvents
import net.garvotia.core.domain.StateHelper
import net.garvotia.core.domain.execute
import net.garvotia.settings.data.PrefUtils
import net.garvotia.settings.data.file.CommuteTimeFileGateway
import net.garvotia.settings.data.model.NotificationDisplayMode
import net.garvotia.updater.data.model.DatabaseVersion
import net.garvotia.updater.domain.UpdaterHelper
import net.garvotia.updater.system.DatabaseUpdateWorker
import timber.log.Timber

/**
 * Listen to receive firebase cloud messaging events.
 */
class NaoFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Timber.i("onMessageReceived $token")
        PreferenceManager.getDefaultSharedPreferences(this)
            .edit { putString(getString(R.string.settings_gcmToken), token) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        Timber.i("onMessageReceived ${message.from} ${message.data}")
        when {
            message.from == null -> {
                Timber.w("Topic is null")
            }
            message.from!!.matches("/topics/system".toRegex()) -> {
                onSystemReceived(message)
            }
            message.from!!.matches("/topics/v1_alerts_[^_]+_comments".toRegex()) -> {
                onAlertCommentReceived(message)
            }
            message.from!!.matches("/topics/v1_alerts".toRegex()) -> {
                onAlertReceived(message)
            }
            else -> {
                Timber.w("Topic not supported : ${message.from}")
            }
        }
    }

    private fun onSystemReceived(message: RemoteMessage) {
        Timber.d("onSystemReceived $message")
        val data = message.data
        val action = data["action"]
        if (action == null) {
            Timber.w("No action found.")
            return
        } else {
            FirebaseEvents.logSystemNotificationReceived(action)
        }

        if (action == "database.update") {
            onActionDatabaseUpdate(data)
        } else if (action == "alerts.reset") {
            onActionTrafficsReset()
        } else {
            Timber.w("Action not supported : $action")
        }
    }

    private fun onActionDatabaseUpdate(data: Map<String, String>) {
        Timber.d("onActionDatabaseUpdate")
        val helper = UpdaterHelper(application)

        try {
            val metaGateway = MetaDatabaseGateway()
            val currentMode = metaGateway.getDatabaseMode()

            var databaseVersion: DatabaseVersion? = null
            data["databases"]?.let {
                val type = object : TypeToken<List<DatabaseVersion>>() {}.type
                val databasesList = Gson().fromJson<List<DatabaseVersion>>(it, type)
                databaseVersion = databasesList?.find {
                    it.mode == currentMode
                }
            }
            Timber.v("\t$databaseVersion")

            if (databaseVersion != null) {
                helper.updateLastCheck(databaseVersion)
            } else {
                helper.reset()
            }
        } catch (e: Throwable) {
            CrashlyticsUtils.logException(e)
            helper.reset()
        }

        DatabaseUpdateWorker.schedule(applicationContext, force = true)
    }

    private fun onActionTrafficsReset() {
        Timber.d("onActionTrafficsReset")
        AlertUpdaterWorker.enqueue(applicationContext)
    }

    private fun onAlertCommentReceived(remoteMessage: RemoteMessage) {
        Timber.d("onAlertCommentReceived ${remoteMessage.data}")
        try {
            val userToken = remoteMessage.data["userToken"]
            if (userToken != null && userToken == MainApplication.userToken) {
                Timber.i("User is the author of the comment, not showing the notification")
                return
            }

            val alertComment = parseAlertCommentView(remoteMessage)

            AlertCommentNotificationManager(applicationContext).showNotification(alertComment)

            AlertsDatabaseGateway().also { gateway ->
                gateway.getById(alertComment.alertId)?.let {
                    gateway.update(
                        it.copy(
                            commentsCount = it.commentsCount + 1
                        )
                    )
                }
            }

            AlertCommentsBus.sendComment(alertComment)

            FirebaseEvents.logAlertCommentNotificationDisplayed(alertComment)
        } catch (e: Exception) {
            Timber.e(e, "onAlertCommentReceived ${e.message}")
            CrashlyticsUtils.logException(e)
        }
    }

    /**
     * Parse [RemoteMessage] to create an [AlertCommentView].
     */
    private fun parseAlertCommentView(message: RemoteMessage): AlertCommentView {
        return message.data.run {
            val id = this["alertCommentId"]!!
            val alertId = this["alertId"]!!
            val createdAt = parseDate(this["createdAt"], Date())!!
            val comment = this["comment"]!!
            val userIsMe = this["userIsMe"].toBoolean()
            val userName = this["userName"]
            val userAvatar = this["userAvatar"]?.toIntOrNull()
            val likesCount = this["likesCount"]?.toIntOrNull() ?: 0
            val likedByMe = this["likedByMe"].toBoolean()

            AlertCommentView(
                alertCommentId = id,
                alertId = alertId,
                createdAt = createdAt,
                comment = comment,
                userIsMe = userIsMe,
                userName = userName,
                userAvatar = userAvatar,
                likesCount = likesCount,
                likedByMe = likedByMe,
            )
        }
    }

    private fun onAlertReceived(remoteMessage: RemoteMessage) {
        Timber.d("onAlertReceived ${remoteMessage.data}")
        val data = remoteMessage.data

        if (data["method"] == "DELETE") {
            onAlertDelete(data)
        } else {
            onAlertInsert(data)
        }
    }

    private fun onAlertDelete(data: Map<String, String>) {
        Timber.v("onAlertDelete")
        val alertId = data["alertId"]

        if (alertId == null) {
            Timber.w("No alertId found")
            return
        }

        AppScope.execute(
            block = {
                AlertsRepository().delete(alertId)
            },
            onSuccess = {
                Timber.v("Alert $alertId deleted")
            },
            onError = { t ->
                Timber.e(t, "onActionTrafficsDelete ${t.message}")
            }
        )
    }

    private fun onAlertInsert(data: Map<String, String>) {
        Timber.v("onAlertInsert")

        try {
            val alert = parseAlert(data)
            Timber.v("$alert")

            FirebaseEvents.logAlertNotificationReceived(alert)

            if (!isAlreadyLocal(alert)) {
                onIsNotAlreadyLocal(alert)
            } else {
                Timber.v("Received item is already local")
            }
        } catch (e: Exception) {
            Timber.e(e, "onAlertInsert ${e.message}")
            CrashlyticsUtils.logException(e)
        }
    }

    /**
     * Parse [RemoteMessage] to create an [Alert].
     */
    private fun parseAlert(data: Map<String, String?>): Alert {
        val gson = Gson()

        return data.run {
            val type = Alert.Type.fromString(this["type"]!!)
            val id = this["id"]
            val title = this["title"]
            val message = this["message"]
            val summary = this["summary"]
            val tag = Alert.Tag.fromString(this["tag"])
            val dateStart = parseDate(this["dateStart"], Date())
            val dateEnd = parseDate(this["dateEnd"], null)
            val sourceCode = this["sourceCode"]
            val sourceLabel = this["sourceLabel"]
            val sourcePicture = this["sourcePicture"]
            val sourceVerified = this["sourceVerified"].toBoolean()
            val userName = this["userName"]
            val userAvatar = this["userAvatar"]?.toIntOrNull()
            val userIsMe = this["userIsMe"].toBoolean()
            val likesCount = this["likesCount"]?.toIntOrNull() ?: 0
            val likedByMe = this["likedByMe"].toBoolean()
            val commentsCount = this["commentsCount"]?.toIntOrNull() ?: 0
            val commentedByMe = this["commentedByMe"].toBoolean()
            val targetsString = this["entities"]
            val targets = parseTargets(gson, targetsString)

            Alert(
                type = type,
                id = id,
                title = title,
                message = message,
                summary = summary,
                tag = tag,
                dateStart = dateStart,
                dateEnd = dateEnd,
                sourceCode = sourceCode,
                sourceLabel = sourceLabel,
                sourcePicture = sourcePicture,
                sourceVerified = sourceVerified,
                userName = userName,
                userAvatar = userAvatar,
                userIsMe = userIsMe,
                likesCount = likesCount,
                likedByMe = likedByMe,
                commentsCount = commentsCount,
                commentedByMe = commentedByMe,
                entities = targets
            )
        }
    }

    private fun onIsNotAlreadyLocal(alert: Alert) {
        Timber.d("onIsNotAlreadyLocal")
        save(alert)

        if (!PrefUtils.areTrafficNotificationsEnabled(this)) {
            Timber.d("Alert notifications are disabled")
            return
        }

        if (!alert.isInstant && !alert.isOngoing) {
            Timber.d("Not an instant alert or ongoing forecast")
            return
        }

        if (!hasFollowedRoutes(alert)) {
            Timber.d("No followed routes for this message")
            return
        }

        if (alert.isInstant && alert.tag?.displayNotification != true) {
            Timber.d("No tag or not allowed to display")
            return
        }

        if (alert.message.isNullOrBlank() && alert.tag == null) {
            Timber.d("No message to display")
            return
        }

        if (PrefUtils.getTrafficNotificationDisplayMode(this) == NotificationDisplayMode.COMMUTE) {
            val timeFileGateway = CommuteTimeFileGateway()
            if (!timeFileGateway.isInTimeSlot(applicationContext)) {
                Timber.d("Not in timeslot")
                return
            }
        }

        val stateHelper = StateHelper(this)
        val trafficSnoozeDate = stateHelper.getTrafficSnoozeDate()
        if (trafficSnoozeDate > System.currentTimeMillis()) {
            Timber.d("Snooze enabled until ${Date(trafficSnoozeDate)}")
            return
        }

        AlertNotificationsManager(applicationContext).showNotification(alert)
        FirebaseEvents.logAlertNotificationDisplayed(alert)
    }

    private fun isAlreadyLocal(target: Alert): Boolean {
        return AlertsRepository().contains(target)
    }

    private fun save(alert: Alert) {
        Timber.d("save $alert")
        AppScope.execute(
            block = {
                AlertsRepository().insert(alert)
            },
            onError = { t ->
                Timber.e("save ${t.message}")
            },
            onSuccess = {
                Timber.v("saved $alert")
            })
    }

    private fun hasFollowedRoutes(alert: Alert): Boolean {
        val routes = getFollowedRoutes()
        if (routes.isNullOrEmpty()) {
            return false
        } else if (!alert.hasTargets()) {
            return true
        } else {
            return alert.entities!!
                .mapTo(HashSet()) { it.routeCode!! }
                .any { it in routes }
        }
    }

    private fun parseTargets(gson: Gson, jsonTargets: String?): List<AlertEntity>? {
        if (TextUtils.isEmpty(jsonTargets)) {
            return null
        }

        val result =
            gson.fromJson<List<AlertEntity>>(jsonTargets, object : TypeToken<List<AlertEntity>>() {}.type)
        return result
    }

    @Synchronized
    private fun parseDate(dateString: String?, defaultDate: Date?): Date? {
        if (TextUtils.isEmpty(dateString)) {
            return defaultDate
        }

        var parsed = defaultDate
        try {
            parsed = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH).parse(dateString)
        } catch (t: Exception) {
            try {
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH)
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                parsed = sdf.parse(dateString)
            } catch (t: Exception) {
                Timber.e("parseDate ${t.message}")
            }
        }

        return parsed
    }

    private fun getFollowedRoutes(): Set<String>? {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)

        return sharedPref.getStringSet(
            getString(R.string.settings_trafficNotificationRoutes),
            null
        )
    }

    companion object
}
