/*
 * Timber tree that forwards every log call, whatever its priority, to Crashlytics as a breadcrumb
 * line such as "W/Tag: message"; priorities without their own letter, including VERBOSE, are sent
 * as V.
 */
package net.garvotia.core.domain.timber

import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics

import timber.log.Timber

class FirebaseTimberTree : Timber.Tree() {

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        val logLevel = priorityToLogLevel(priority)
        FirebaseCrashlytics.getInstance().log("$logLevel/$tag: $message")
    }

    private fun priorityToLogLevel(priority: Int): String {
        return when (priority) {
            Log.DEBUG -> "D"
            Log.INFO -> "I"
            Log.WARN -> "W"
            Log.ERROR -> "E"
            Log.ASSERT -> "A"
            else -> "V"
        }
    }

}
