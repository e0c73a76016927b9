/*
 * Sends an alert's message or a comment's text to the translation app and logs the action. Both
 * public overloads go through the private translate. It looks for that app among the activities
 * that answer ACTION_PROCESS_TEXT. If none is found, it opens the app's store page; otherwise it
 * launches the app's activity directly with the text. The analytics event is logged after the
 * attempt in every case, including when the store page opened or the text was empty.
 */
package net.garvotia.alerts.domain

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.data.model.AlertCommentView
import net.garvotia.core.domain.FirebaseEvents
import timber.log.Timber

class AlertTranslateController() {

    fun translate(context: Context, alertCommentView: AlertCommentView) {
        translate(context, alertCommentView.comment)
        FirebaseEvents.logAlertCommentTranslate(alertCommentView)
    }

    fun translate(context: Context, alert: Alert) {
        translate(context, alert.message)
        FirebaseEvents.logAlertTranslate(alert)
    }

    private fun translate(context: Context, text: String?) {
        // Null covers both an uninstalled app and devices below Android M, where the query returns
        // an empty list.
        val activityInfo = googleTranslateActivityInfo(context)
        if (activityInfo == null) {
            try {
                // Starting the store page fails when no activity handles the view intent; the
                // error is only logged and the event is still recorded.
                openGoogleTranslatePlayStorePage(context)
            } catch (e: Throwable) {
                Timber.e(e)
            }
        } else if (!text.isNullOrEmpty()) {
            openGoogleTranslate(context, activityInfo, text)
        }
    }

    /**
     * Opens Google Translate if installed.
     *
     * @param context any [android.content.Context]
     * @param activityInfo the activity info for Google Translate
     * @param text the text to translate
     */
    private fun openGoogleTranslate(context: Context, activityInfo: ActivityInfo, text: String) {
        try {
            val intent = Intent()
                .setAction(Intent.ACTION_PROCESS_TEXT)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_PROCESS_TEXT, text)
                .putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true)
                .setClassName(
                    activityInfo.packageName,
                    activityInfo.name
                )
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Timber.e(e, "openGoogleTranslate")
        }
    }

    private fun queryProcessTextActivities(context: Context): List<ResolveInfo> {
        // ACTION_PROCESS_TEXT exists only from API 23 (M), so older devices always take the
        // store-page path.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val processTextIntent = Intent()
                .setAction(Intent.ACTION_PROCESS_TEXT)
                .setType("text/plain")
            context.packageManager.queryIntentActivities(processTextIntent, 0)
        } else {
            emptyList()
        }
    }

    private fun googleTranslateActivityInfo(context: Context): ActivityInfo? {
        var activityInfo: ActivityInfo? = null
        val resolveInfoList = queryProcessTextActivities(context)
        for (resolveInfo in resolveInfoList) {
            // The first activity from that package wins, and the loop stops there.
            if (resolveInfo.activityInfo.packageName == "com.google.android.apps.translate") {
                activityInfo = resolveInfo.activityInfo
                break
            }
        }
        return activityInfo
    }

    private fun openGoogleTranslatePlayStorePage(context: Context) {
        context.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.apps.translate")
            )
        )
    }

}
