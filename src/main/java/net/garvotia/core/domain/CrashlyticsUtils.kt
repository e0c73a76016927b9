/*
 * Sends a throwable to Crashlytics unless it looks like a connectivity failure, or is a Play
 * services ApiException with an internal, network or timeout status. Those are dropped without a
 * record.
 */
package net.garvotia.core.domain

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

object CrashlyticsUtils {
    fun logException(throwable: Throwable) {
        if (isNetworkException(throwable)) return
        if (isNotInteresting(throwable)) return
        FirebaseCrashlytics.getInstance().recordException(throwable)
    }

    /**
     * Only the direct cause is checked, and only for ConnectException. Deeper causes are not
     * examined.
     */
    private fun isNetworkException(e: Throwable): Boolean {
        return e is UnknownHostException
            || e is SocketTimeoutException
            || e is ConnectException
            || e is FirebaseNetworkException
            || e.cause is ConnectException
    }

    private fun isNotInteresting(e: Throwable): Boolean {
        if (e !is ApiException) return false
        return e.statusCode == CommonStatusCodes.INTERNAL_ERROR
            || e.statusCode == CommonStatusCodes.NETWORK_ERROR
            || e.statusCode == CommonStatusCodes.TIMEOUT
    }
}
