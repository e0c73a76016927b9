/*
 * Starts process-wide services when the app launches: logging trees, analytics, the database, the
 * notification channel, periodic alert work, night-mode times and a local receiver that passes
 * bookmark and schedule broadcasts to wearables. The companion object holds state shared with
 * other components, chiefly the user token, whose setter pushes each non-null value to crash
 * reporting, analytics and the network interceptor. Startup reads the stored token synchronously,
 * then signs in and syncs bookmarks and the token on AppScope, falling back to stored bookmarks on
 * failure. stopMethodTracing measures the time since onCreate, and only its first call logs it.
 */
package net.garvotia

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build

import androidx.appcompat.app.AppCompatDelegate

import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.wearable.Wearable
import com.google.android.material.color.DynamicColors
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

import net.garvotia.alerts.system.AlertUpdaterWorker
import net.garvotia.bookmarks.data.BookmarksRepository
import net.garvotia.core.data.UserTokenRepository
import net.garvotia.core.data.cloud.interceptor.NaoInterceptor
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.core.domain.CrashlyticsUtils
import net.garvotia.core.domain.FirebaseEvents
import net.garvotia.core.domain.NaoNotificationBuilder
import net.garvotia.core.domain.Notifications
import net.garvotia.core.domain.PendingIntentCompat
import net.garvotia.core.domain.launchAndForget
import net.garvotia.core.domain.registerLocalReceiver
import net.garvotia.core.domain.timber.FileTimberTree
import net.garvotia.core.domain.timber.FirebaseTimberTree
import net.garvotia.core.domain.timber.ProdTimberTree
import net.garvotia.settings.data.model.Account
import net.garvotia.settings.domain.AccountManager
import net.garvotia.settings.domain.NightModeHelper
import net.garvotia.settings.ui.SettingsActivity
import net.garvotia.wear.system.BookmarksWearBroadcastReceiver

import timber.log.Timber

/**
 * Application class qui permet d'offrir une classe étendue de Application afin de
 * partager des éléments entre les différents composants de l'application (Activities,
 * Services, ...)
 */
class MainApplication : Application() {

    /**
     * Night mode follows the system and dynamic colors are registered before super.onCreate, so
     * both are set before the rest of startup runs.
     */
    override fun onCreate() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        DynamicColors.applyToActivitiesIfAvailable(this)

        super.onCreate()

        // With three trees planted, every Timber call goes to a file tree, a Firebase tree and a
        // production tree.
        Timber.plant(FileTimberTree(this))
        Timber.plant(FirebaseTimberTree())
        Timber.plant(ProdTimberTree())

        // Initialize firebase analytics
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Reference point for stopMethodTracing, which measures from here until it is called.
        startTime = System.currentTimeMillis()

        bookmarksRepository = BookmarksRepository()
        userTokenRepository = UserTokenRepository()
        // Order matters: firebaseAnalytics and both repositories must already be assigned, because
        // the userToken setter and the sign-in coroutine use these lateinit fields and would throw
        // otherwise.
        setupUser(this)
        setupFirebaseData()

        // Open database
        AbstractDatabaseGateway.open(applicationContext)

        // Create the NotificationChannel, only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notifications.createNotificationChannel(applicationContext)
        }

        // Register periodic AlertUpdaterWorker
        AlertUpdaterWorker.enqueuePeriodic(applicationContext)

        // Register current day & night mode
        val nightModeHelper = NightModeHelper()
        nightModeHelper.registerNightTimes(applicationContext)

        // Count wearables
        countWearables()

        // Register wearable receiver
        val filter = IntentFilter().apply {
            // These action strings must match exactly what the senders broadcast; the receiver
            // gets only these two actions.
            addAction("BookmarksRepository.ACTION_BOOKMARKS_CHANGED")
            addAction("SchedulesService.ACTION_SCHEDULES_COMPLETE")
        }
        registerLocalReceiver(BookmarksWearBroadcastReceiver(), filter)
    }

    private fun countWearables() {
        // The query runs asynchronously. A failed task is ignored, and a successful one is always
        // logged to analytics, even with zero connected nodes.
        Wearable.getNodeClient(this).connectedNodes
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    FirebaseEvents.logWearable(task.result)

                    if (task.result.isNotEmpty()) {
                        // Names are joined with the default comma separator, so nodes named A and
                        // B give "A, B".
                        val deviceList = task.result.joinToString {
                            it.displayName
                        }
                        Timber.v("Wearables: $deviceList")
                    }
                }
            }
    }

    private fun setupFirebaseData() {
        // A plain background thread keeps the Play services check and the package lookup off the
        // main thread; the two user properties are set whenever it finishes.
        Thread {
            // Get GMS version
            val googleApiAvailability = GoogleApiAvailability.getInstance()
            val gmsStatus = googleApiAvailability.isGooglePlayServicesAvailable(applicationContext)
            firebaseAnalytics.setUserProperty("gms_status", googleApiAvailability.getErrorString(gmsStatus))
            firebaseAnalytics.setUserProperty("gms_version", getPackageVersion("com.google.android.gms"))
        }.start()
    }

    private fun getPackageVersion(packageName: String): String {
        return try {
            // Returns the installed version name, or "unknown" instead of throwing when the
            // package is not installed.
            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            Timber.e(e, "Package Name not found for : $packageName")
            "unknown"
        }
    }

    companion object {
        /**
         * Stays 0 until onCreate sets it, so the startup time is only meaningful after onCreate.
         */
        private var startTime: Long = 0

        var userToken: String? = null
            /**
             * The setter is private, so only setupUser and onUserChanged assign the token. A null
             * value is stored but not passed to crash reporting, analytics or the interceptor.
             */
            private set(value) {
                field = value
                Timber.i("setUserToken $value")
                if (value != null) {
                    FirebaseCrashlytics.getInstance().setUserId(value)
                    firebaseAnalytics.setUserId(value)
                    NaoInterceptor.setUserToken(value)
                }
            }

        lateinit var firebaseAnalytics: FirebaseAnalytics
        private lateinit var bookmarksRepository: BookmarksRepository
        private lateinit var userTokenRepository: UserTokenRepository

        /**
         * Stores the new token synchronously, then starts the bookmarks listener in the background
         * for non-default accounts; any failure is only logged and never reaches the caller.
         */
        fun onUserChanged(context: Context, account: Account, userToken: String) {
            Timber.i("onUserChanged ${account.email}")
            this.userToken = userToken
            AppScope.launchAndForget {
                try {
                    if (!account.isDefault) {
                        Timber.d("Starting bookmarks listener for ${account.email}")
                        bookmarksRepository.addBookmarksListener(context, account)
                    }
                } catch (e: Throwable) {
                    Timber.w(e, "onUserChanged ${e.message}")
                }
            }
        }

        private var firstStart = true

        fun stopMethodTracing() {
            val startupTime = System.currentTimeMillis() - startTime

            // Example: if onCreate ran at 1000 ms and the first call comes at 3500 ms, 2500 is
            // logged; later calls compute the value but log nothing.
            if (firstStart) {
                FirebaseEvents.logStartupTime(startupTime)
            }

            firstStart = false
        }

        private fun setupUser(context: Context) {
            Timber.i("setupUser")
            val accountManager = AccountManager(context)
            val primaryAccount = accountManager.getPrimaryAccount()

            // Get stored userToken for this account
            userToken = userTokenRepository.read(context, primaryAccount)

            // The stored token is usable right away. The coroutine then signs in, syncs bookmarks,
            // replaces the token with the synced one and starts the listener for non-default
            // accounts. Because Throwable is caught, a failure at any step, even after sign-in
            // succeeded, ends in the fallback below.
            AppScope.launchAndForget {
                try {
                    val account = accountManager.signInWithPrimaryAccount()
                    bookmarksRepository.sync(context, account)
                    userToken = userTokenRepository.sync(context, account)

                    if (!account.isDefault) {
                        Timber.d("Starting bookmarks listener for ${account.email}")
                        bookmarksRepository.addBookmarksListener(context, account)
                    }
                } catch (e: Throwable) {
                    CrashlyticsUtils.logException(e)
                    Timber.w(e, "setupUser ${e.message}")
                    if (e is ApiException) {
                        when (e.statusCode) {
                            // Only these status codes post the sync alert notification; other
                            // errors are just logged.
                            4, 5, 6 -> onSignInException(context, primaryAccount, e)
                        }
                    }
                    // Fallback for every failure: load bookmarks for the primary account that was
                    // read before the coroutine started.
                    bookmarksRepository.read(context, primaryAccount)
                }
            }
        }

        private fun onSignInException(context: Context, primaryAccount: Account, e: ApiException) {
            Timber.w("onSignInException $e")
            val intent = Intent(context, SettingsActivity::class.java)
            // Request code 0 with no flags; tapping the notification opens the settings screen.
            val pendingIntent = PendingIntentCompat.getActivity(context, 0, intent, 0)

            // A silent notification on the "4_misc" channel, titled with the account email.
            val errorNotification = NaoNotificationBuilder(context, "4_misc")
                .setContentText(context.getString(R.string.ui_settings_sync_alert))
                .setSmallIcon(R.drawable.ic_settings_bookmarks_sync_alert)
                .setContentIntent(pendingIntent)
                .setContentTitle(primaryAccount.email)
                .setNotificationSilent()
                .build()

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // With the fixed id 10, a repeated failure replaces the earlier alert instead of
            // adding another one.
            notificationManager.notify(10, errorNotification)
        }
    }
}
