/*
 * Maps exceptions from HTTP, I/O, Firebase, Play services and the planner to user-facing string
 * resources. Each public method checks the exception and only its immediate cause in a fixed
 * order, so the first matching branch wins and anything unmatched gets the default message.
 * Planner errors with a numeric code go to a private lookup table.
 */
package net.garvotia.core.domain

import android.content.Context
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.firebase.FirebaseNetworkException
import java.io.IOException
import java.net.SocketTimeoutException
import net.garvotia.R
import net.garvotia.itineraries.domain.PlannerException
import retrofit2.HttpException

object ErrorUtils {

    fun getNetworkErrorMessage(e: Throwable): Int {
        return when {
            // Only one level of cause is inspected, so an HttpException nested two levels deep
            // falls through to later branches.
            e is HttpException || e.cause is HttpException -> {
                R.string.ui_error_noServer_nao
            }
            e is IOException || e.cause is IOException || e is FirebaseNetworkException -> {
                R.string.ui_error_noNetwork
            }
            (e is ApiException && e.statusCode == CommonStatusCodes.NETWORK_ERROR) -> {
                R.string.ui_error_noNetwork
            }
            else -> {
                R.string.ui_error_default
            }
        }
    }

    fun getRealtimeErrorMessage(context: Context, e: Throwable): CharSequence {
        val prefix = when {
            e is HttpException || e.cause is HttpException -> {
                R.string.ui_error_schedules_realtime_prefix_server
            }
            e is IOException || e.cause is IOException -> {
                R.string.ui_error_schedules_realtime_prefix_network
            }
            else -> {
                R.string.ui_error_default
            }
        }
        // The resolved prefix text becomes the format argument of the suffix string, so an
        // unmatched error still yields a composed message with the default text embedded.
        return context.getString(R.string.ui_error_schedules_realtime_suffix, context.getString(prefix))
    }

    fun getPlannerErrorMessage(context: Context, e: Throwable): CharSequence {
        return when {
            // The PlannerException checks come before the generic I/O checks, so a wrapped planner
            // error still shows its code-specific message.
            e is PlannerException -> {
                getPlannerErrorMessage(context, e.code)
            }
            e.cause is PlannerException -> {
                getPlannerErrorMessage(context, (e.cause as PlannerException).code)
            }
            // SocketTimeoutException extends IOException, so this branch must precede the next
            // one. Only the exception itself is tested, so a timeout wrapped as a cause shows the
            // no-network text.
            e is SocketTimeoutException -> {
                context.getString(R.string.ui_error_planner_timeout)
            }
            e is IOException || e.cause is IOException -> {
                context.getString(R.string.ui_error_noNetwork)
            }
            else -> {
                context.getString(R.string.ui_error_default)
            }
        }
    }

    private fun getPlannerErrorMessage(context: Context, code: Int): CharSequence {
        val message =
            when (code) {
                340 -> R.string.ui_planner_error_340
                350 -> R.string.ui_planner_error_350
                360 -> R.string.ui_planner_error_360
                400 -> R.string.ui_planner_error_400
                404 -> R.string.ui_planner_error_404
                406 -> R.string.ui_planner_error_406
                408 -> R.string.ui_planner_error_408
                409 -> R.string.ui_planner_error_409
                413 -> R.string.ui_planner_error_413
                440 -> R.string.ui_planner_error_440
                450 -> R.string.ui_planner_error_450
                460 -> R.string.ui_planner_error_460
                470 -> R.string.ui_planner_error_470
                500 -> R.string.ui_planner_error_500
                503 -> R.string.ui_planner_error_503
                else -> R.string.ui_error_default
            }

        return context.getString(message)
    }
}
