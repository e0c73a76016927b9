/*
 * Maps failures from network and trip-planner calls to user-facing string resources. Each public
 * method inspects the throwable and its direct cause only. It tests the server case (Retrofit
 * HttpException or PlannerException) before IOException, so a wrapped HTTP error never falls into
 * the network branch, and anything else gets the default error text. The network method returns a
 * resource id, while the realtime and planner methods resolve text through the given Context.
 */
package net.garvotia.utils;

import android.content.Context;

import java.io.IOException;

import net.garvotia.R;
import net.garvotia.exception.PlannerException;

import retrofit2.HttpException;

public abstract class ErrorUtils {

    private ErrorUtils() {

    }

    /**
     * Returns a string resource id rather than text. The throwable must not be null, since its
     * cause is read unconditionally.
     */
    public static int getNetworkErrorMessage(final Throwable throwable) {
        final int errorStringId;
        if (throwable instanceof HttpException || throwable.getCause() instanceof HttpException) {
            errorStringId = R.string.ui_error_noServer_nao;
        } else if (throwable instanceof IOException || throwable.getCause() instanceof IOException) {
            errorStringId = R.string.ui_error_noNetwork;
        } else {
            errorStringId = R.string.ui_error_default;
        }
        return errorStringId;
    }

    public static CharSequence getRealtimeErrorMessage(final Context context, final Throwable throwable) {
        final int resId;

        if (throwable instanceof HttpException || throwable.getCause() instanceof HttpException) {
            resId = R.string.ui_error_schedules_realtime_prefix_server;
        } else if (throwable instanceof IOException || throwable.getCause() instanceof IOException) {
            resId = R.string.ui_error_schedules_realtime_prefix_network;
        } else {
            resId = R.string.ui_error_default;
        }

        // The chosen prefix text is passed as the format argument of the suffix resource, so the
        // final message is the suffix template with the server, network or default text
        // substituted into it.
        return context.getString(R.string.ui_error_schedules_realtime_suffix, context.getString(resId));
    }

    /**
     * @param throwable
     *            l'erreur à analyser.
     * @return true si le serveur a répondu HTTP 413 (Payload Too Large).
     */
    public static boolean isPayloadTooLargeException(final Throwable throwable) {
        // Unlike the other methods here, only the throwable itself is tested, so a 413 carried as
        // the cause of another exception yields false.
        return throwable instanceof HttpException
                && ((HttpException) throwable).code() == 413;
    }

    public static CharSequence getPlannerErrorMessage(final Context context, final Throwable throwable) {
        String errorString;
        final int errorStringId;

        // The planner's own status code takes precedence over connectivity, and a PlannerException
        // found one level down as the cause is unwrapped the same way.
        if (throwable instanceof PlannerException) {
            errorStringId = getPlannerErrorMessage(context, ((PlannerException) throwable).getCode());
        } else if (throwable.getCause() instanceof PlannerException) {
            errorStringId = getPlannerErrorMessage(context, ((PlannerException) throwable.getCause()).getCode());
        } else if (throwable instanceof IOException || throwable.getCause() instanceof IOException) {
            errorStringId = R.string.ui_error_noNetwork;
        } else {
            errorStringId = R.string.ui_error_default;
        }

        errorString = context.getString(errorStringId);
        return errorString;
    }

    /**
     * This overload is chosen by its int argument. Codes outside the listed cases, for example
     * 401, fall back to the generic error text.
     */
    private static int getPlannerErrorMessage(final Context context, final int plannerStatusCode) {
        switch (plannerStatusCode) {
        case 400:
            return R.string.ui_planner_error_400;
        case 404:
            return R.string.ui_planner_error_404;
        case 409:
            return R.string.ui_planner_error_409;
        case 413:
            return R.string.ui_planner_error_413;
        case 500:
            return R.string.ui_planner_error_500;
        case 406:
            return R.string.ui_planner_error_406;
        case 503:
            return R.string.ui_planner_error_503;
        case 408:
            return R.string.ui_planner_error_408;
        case 340:
            return R.string.ui_planner_error_340;
        case 350:
            return R.string.ui_planner_error_350;
        case 360:
            return R.string.ui_planner_error_360;
        case 440:
            return R.string.ui_planner_error_440;
        case 450:
            return R.string.ui_planner_error_450;
        case 460:
            return R.string.ui_planner_error_460;
        case 470:
            return R.string.ui_planner_error_470;
        default:
            return R.string.ui_error_default;
        }
    }
}
