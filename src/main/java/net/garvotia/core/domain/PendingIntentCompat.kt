package net.garvotia.core.domain

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.TaskStackBuilder

/**
 * Wrappers around [PendingIntent] factories that add [PendingIntent.FLAG_IMMUTABLE]
 * on the platform versions where it applies.
 */
object PendingIntentCompat {
    /**
     * Returns a [PendingIntent] to start a new activity.
     *
     * @param context       The Context in which this PendingIntent should start
     * the activity.
     * @param requestCode   Private request code for the sender
     * @param intent        Intent of the activity to be launched.
     * @param flags         May be [PendingIntent.FLAG_ONE_SHOT],
     * [PendingIntent.FLAG_NO_CREATE],
     * [PendingIntent.FLAG_CANCEL_CURRENT], [PendingIntent.FLAG_UPDATE_CURRENT],
     * [PendingIntent.FLAG_IMMUTABLE], or any of the flags as supported by
     * [Intent.fillIn] to control which fields can
     * be changed in the resulting PendingIntent. or 0.
     * @return a [PendingIntent] that will start the activity.
     */
    fun getActivity(context: Context, requestCode: Int, intent: Intent?, flags: Int): PendingIntent {
        // Below API 23 FLAG_IMMUTABLE is not added and the flags are passed through unchanged.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            PendingIntent.getActivity(context, requestCode, intent, flags)
        } else {
            // From API 23 FLAG_IMMUTABLE is always OR-ed in, so the system cannot change the
            // intent's fields later through fillIn. Callers cannot get a mutable PendingIntent
            // from this wrapper.
            PendingIntent.getActivity(context, requestCode, intent, flags or PendingIntent.FLAG_IMMUTABLE)
        }
    }

    /**
     * Retrieves a [PendingIntent] that will start a service, like calling
     * [Context.startService]. The start arguments given to the service will
     * come from the extras of the [Intent].
     *
     * @param context Context used to retrieve the [PendingIntent] from the
     * current package.
     * @param requestCode Private request code for the sender.
     * @param intent An [Intent] describing the service to be started.
     * @param flags May be [PendingIntent.FLAG_ONE_SHOT], [PendingIntent.FLAG_NO_CREATE],
     * [PendingIntent.FLAG_CANCEL_CURRENT], [PendingIntent.FLAG_UPDATE_CURRENT],
     * [PendingIntent.FLAG_IMMUTABLE] or any of the flags as supported by
     * [Intent.fillIn] to control which fields can be
     * changed in the resulting PendingIntent.
     * @return a [PendingIntent] that will start the service.
     */
    fun getService(context: Context, requestCode: Int, intent: Intent, flags: Int): PendingIntent {
        // Same version split as getActivity: flags are unchanged below API 23 and made immutable
        // from it.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            PendingIntent.getService(context, requestCode, intent, flags)
        } else {
            PendingIntent.getService(context, requestCode, intent, flags or PendingIntent.FLAG_IMMUTABLE)
        }
    }

    /**
     * Retrieves a [PendingIntent] that will perform a broadcast, like calling
     * [Context.sendBroadcast].
     *
     * @param context Context used to retrieve the `PendingIntent` from
     * the current package.
     * @param requestCode Private request code for the sender.
     * @param intent An `Intent` describing the broadcast to be sent.
     * @param flags May be [PendingIntent.FLAG_ONE_SHOT], [PendingIntent.FLAG_NO_CREATE],
     * [PendingIntent.FLAG_CANCEL_CURRENT], [PendingIntent.FLAG_UPDATE_CURRENT],
     * [PendingIntent.FLAG_IMMUTABLE] or any of the flags as supported by
     * [Intent.fillIn] to control which fields can be
     * changed in the resulting PendingIntent.
     * @return [PendingIntent] that will start a broadcast.
     */
    fun getBroadcast(context: Context, requestCode: Int, intent: Intent, flags: Int): PendingIntent {
        // Same version split as getActivity: flags are unchanged below API 23 and made immutable
        // from it.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            PendingIntent.getBroadcast(context, requestCode, intent, flags)
        } else {
            PendingIntent.getBroadcast(context, requestCode, intent, flags or PendingIntent.FLAG_IMMUTABLE)
        }
    }

    /**
     * Unlike the other wrappers, this one adds FLAG_IMMUTABLE only from API 26, and it may return
     * null as TaskStackBuilder.getPendingIntent does.
     */
    fun getPendingIntent(taskStackBuilder: TaskStackBuilder, requestCode: Int, flags: Int): PendingIntent? {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            taskStackBuilder.getPendingIntent(requestCode, flags)
        } else {
            taskStackBuilder.getPendingIntent(requestCode, flags or PendingIntent.FLAG_IMMUTABLE)
        }
    }
}
