/*
 * Schedules or cancels a daily repeating alarm that starts DailyTrafficService around 15:00.
 * Enable and disable both build the same PendingIntent (request code 1000, same service intent),
 * so the alarm manager treats them as one alarm.
 */
package net.garvotia.controller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

import net.garvotia.service.DailyTrafficService;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.PrefUtils;

public class DailyTrafficController {

    private static final String TAG = LogUtil.makeLogTag(DailyTrafficController.class);

    public void disableDailyTraffic(final Context context) {
        final PendingIntent pendingIntent = getPendingIntent(context);
        final AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    public void enableDailyTraffic(final Context context) {
        final Calendar now = Calendar.getInstance();
        // Picks the next 15:00: at 09:40 the alarm is set for 15:00 today, while at 15:00 or
        // later, e.g. 16:30, it moves to 15:00 tomorrow.
        if (now.get(Calendar.HOUR_OF_DAY) >= 15) {
            now.add(Calendar.DATE, 1);
        }
        now.set(Calendar.HOUR_OF_DAY, 15);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);

        final PendingIntent pendingIntent = getPendingIntent(context);
        final AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // Cancelling first replaces any earlier schedule, so enabling repeatedly leaves a single
        // alarm; the repeat is inexact, so delivery may drift from 15:00.
        alarmManager.cancel(pendingIntent);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent);
        PrefUtils.logDailyTrafficLastActivation(context);
    }

    private PendingIntent getPendingIntent(final Context context) {
        return getForegroundServiceCompat(context, 1000,
                new Intent(context, DailyTrafficService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getForegroundServiceCompat(Context context, int requestCode,
                                                     Intent intent, int flags) {
        // From Android O, services started from the background must be foreground services, so the
        // foreground variant is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, requestCode, intent, flags);
        } else {
            return PendingIntent.getService(context, requestCode, intent, flags);
        }
    }

}
