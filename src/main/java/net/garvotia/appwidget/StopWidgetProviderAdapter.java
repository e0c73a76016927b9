/*
 * Shows a transit stop's upcoming departures in a widget and arms one alarm to refresh widgets
 * after the next departure. onUpdate reads the route, direction and stop codes stored for the
 * widget. loadWidgetData then reads the route, the stop and up to 15 next schedules in one
 * callable on Rx's single-thread scheduler. On the main thread, bindView draws the route icon and
 * header, and bindOnService builds the departure line, sized to the widget's minimum width by
 * getSchedulesCount. bindOnService also calls scheduleUpdate, whose static fields hold one alarm
 * time and PendingIntent shared by all widgets and adapter instances. onClick opens the stop
 * screen for the same stored codes.
 */
package net.garvotia.appwidget;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.garvotia.R;
import net.garvotia.activity.StopActivity;
import net.garvotia.data.gateway.database.RoutesDatabaseGateway;
import net.garvotia.data.gateway.database.SchedulesDatabaseGateway;
import net.garvotia.data.gateway.database.StopsDatabaseGateway;
import net.garvotia.data.model.Equipment;
import net.garvotia.data.model.Route;
import net.garvotia.data.model.Schedule;
import net.garvotia.data.model.Stop;
import net.garvotia.drawable.RouteDrawable;
import net.garvotia.manager.WidgetManager;
import net.garvotia.service.WidgetUpdateService;
import net.garvotia.utils.CalendarUtils;
import net.garvotia.utils.CrashlyticsUtils;
import net.garvotia.utils.FormatUtils;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.PrefUtils;

public class StopWidgetProviderAdapter implements WidgetProviderAdapter {

    private static final String TAG = LogUtil.makeLogTag(StopWidgetProviderAdapter.class);

    /**
     * Last scheduled date.
     */
    private static Date sNextSchedule = new Date(0);

    /**
     * Reference to the Pending Intent for updating widgets.
     */
    private static PendingIntent sUpdatePendingIntent;

    /**
     * Text format for week day with complete title.
     */
    private DateFormat mDayNameFormat = new SimpleDateFormat("EEEE", Locale.getDefault());

    /**
     * Pixel width of one departure time in the Body1 text style. Integer.MIN_VALUE means not
     * measured yet; getSchedulesCount measures it once per adapter instance and reuses it.
     */
    private int mScheduleTextWidth = Integer.MIN_VALUE;

    /**
     * Pixel width of the " • " separator, using the same not-yet-measured value and the same
     * once-per-instance caching as mScheduleTextWidth.
     */
    private int mDotTextWidth = Integer.MIN_VALUE;


    @Override
    public void onUpdate(@NonNull final Context context, @NonNull final AppWidgetManager appWidgetManager, @NonNull final Equipment.Type equipmentType, final long equipmentId, final int appWidgetId) {

        final WidgetManager widgetManager = new WidgetManager(context);
        final String routeCode = widgetManager.getRouteCode(appWidgetId);
        final String directionCode = widgetManager.getDirectionCode(appWidgetId);
        final String stopCode = widgetManager.getStopCode(appWidgetId);

        // All three codes must be present. Otherwise the method returns before any load or view
        // update.
        if (routeCode == null || directionCode == null || stopCode == null) { // The widget is not configured.
            return;
        }

        // Schedulers.single runs every widget's database load on one shared worker thread, one at
        // a time. The result returns to the main thread, where bindView measures TextViews and
        // builds the views.
        loadWidgetData(routeCode, directionCode, stopCode)
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<StopWidgetData>() {
                    @Override
                    public void onSuccess(StopWidgetData data) {
                        bindView(context, appWidgetManager, appWidgetId, data);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, String.format("\tonStopUpdate.onError %d", appWidgetId), e);
                        // Failures are also passed to CrashlyticsUtils before the widget is
                        // switched to its error state.
                        CrashlyticsUtils.logException(e);
                        WidgetProvider.bindError(context, appWidgetManager, appWidgetId);
                    }
                });
    }

    @Override
    public void onClick(@NonNull final Context context, @NonNull final WidgetManager widgetManager, @NonNull final Equipment.Type type, final long equipmentId, final int appWidgetId) {
        final String routeCode = widgetManager.getRouteCode(appWidgetId);
        final String directionCode = widgetManager.getDirectionCode(appWidgetId);
        final String stopCode = widgetManager.getStopCode(appWidgetId);

        // Uses the same configuration check as onUpdate, but here a missing code is logged as a
        // warning and the click does nothing.
        if (routeCode == null || directionCode == null || stopCode == null) {
            Log.w(TAG, String.format("Widget configuration issue for id %d.", appWidgetId));
            return;
        }

        final Intent intent = StopActivity.create(context, routeCode, directionCode, stopCode);
        // NEW_TASK is needed because this context is not an Activity. Unlike the equipment widget,
        // the existing task is not cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    private Single<StopWidgetData> loadWidgetData(final String routeCode, final String directionCode, final String stopCode) {
        // fromCallable defers all three reads until subscription, so they run on the subscribeOn
        // thread, and any exception thrown inside reaches onError.
        return Single.fromCallable(() -> {
            final RoutesDatabaseGateway routeDatabaseGateway = new RoutesDatabaseGateway();
            final StopsDatabaseGateway stopsDatabaseGateway = new StopsDatabaseGateway();
            final SchedulesDatabaseGateway schedulesDatabaseGateway = new SchedulesDatabaseGateway();

            final Route route = routeDatabaseGateway.getRouteAsync(routeCode);
            final Stop stop = stopsDatabaseGateway.getStopAsync(routeCode, directionCode, stopCode);

            // A missing stop ends the load with an error, so onError shows the widget's error
            // state instead of binding partial data.
            if (stop == null) {
                throw new IllegalStateException(String.format("No stop found for '%s' '%s' '%s'.", routeCode, directionCode, stopCode));
            }

            // Schedules are looked up by the stop's own route id, direction and stop id starting
            // from now. At most 15 are fetched, which also caps how many can ever be shown.
            final List<Schedule> schedules = schedulesDatabaseGateway.getNextSchedulesAsync(new Date(), stop.getRouteId(), stop.getDirectionCode(), stop.getStopId(), 15);


            return new StopWidgetData(route, stop, schedules);
        });
    }

    /**
     * Synchronized on the adapter, so concurrent binds on one instance do not overlap while
     * sharing the cached text widths.
     */
    private synchronized void bindView(@NonNull final Context context, @NonNull final AppWidgetManager appWidgetManager, final int appWidgetId, @NonNull final StopWidgetData data) {
        final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        final Route route = data.getRoute();
        final Stop stop = data.getStop();
        final List<Schedule> schedules = data.getSchedules();

        int iconSize = context.getResources().getDimensionPixelSize(R.dimen.widget_icon_size);
        RouteDrawable drawable = new RouteDrawable(context, route);
        // RemoteViews accepts a bitmap but not a Drawable, so the route drawable is painted into a
        // square bitmap of the widget icon size.
        Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());

        Canvas c = new Canvas(bitmap);
        drawable.draw(c);

        rv.setImageViewBitmap(R.id.itemIcon, bitmap);
        rv.setViewVisibility(R.id.itemIcon, View.VISIBLE);

        rv.setTextViewText(R.id.itemTitle, stop.getName());
        // The stop's front color is applied to the symbol, title and direction texts so they match
        // the header tint set below.
        rv.setTextColor(R.id.itemSymbol, stop.getFrontColor());
        rv.setTextColor(R.id.itemTitle, stop.getFrontColor());
        rv.setTextColor(R.id.itemDescription, stop.getFrontColor());
        rv.setViewVisibility(R.id.itemSymbol, View.VISIBLE);
        rv.setInt(R.id.widgetHeaderBackground, "setColorFilter", route.getDarkColor());
        rv.setTextViewText(R.id.itemDescription, FormatUtils.formatDirection(stop.getDirectionName()));
        rv.setViewVisibility(R.id.itemDescription, View.VISIBLE);
        // Schedule text and the refresh alarm are set before the click intent and the single push.
        bindOnService(context, appWidgetManager, appWidgetId, schedules, rv);
        WidgetProvider.setOnClickIntent(context, appWidgetId, rv);

        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

    /**
     * Binds the next schedules to the widget views.
     *
     * @param views The RemoteViews to use to update the widget.
     */
    private void bindOnService(@NonNull final Context context, @NonNull final AppWidgetManager appWidgetManager, final int appWidgetId, @NonNull final List<Schedule> schedules, @NonNull RemoteViews views) {

        // initialize the view
        if (schedules.isEmpty()) {
            // With no schedules, the no-service text is shown, no alarm is scheduled, and the
            // empty view's visibility is left unchanged.
            views.setTextViewText(R.id.itemTime, context.getString(R.string.ui_route_noService_short));
        } else {
            // The first schedule's departure drives both the refresh alarm and whether a day-name
            // label is prepended.
            final Date nextDate = schedules.get(0).getDeparture();
            scheduleUpdate(context, nextDate, appWidgetId);

            final StringBuilder scheduleBuilder = new StringBuilder();

            String dateLabel = "";
            if (showDate(nextDate)) {
                dateLabel = mDayNameFormat.format(nextDate) + " :";
            }
            scheduleBuilder.append(dateLabel);

            // The width-based count is capped by the schedules available. For example, room for 5
            // with only 3 schedules gives 3. A count of zero or less leaves only the label.
            int schedulesCount = getSchedulesCount(context, appWidgetManager.getAppWidgetOptions(appWidgetId), dateLabel);
            schedulesCount = Math.min(schedules.size(), schedulesCount);

            for (int j = 0; j < schedulesCount; j++) {
                final Date schedule = schedules.get(j).getDeparture();

                // A space goes before every time except the first, and " •" goes after every time
                // except the last. For example, "Monday :" with two times gives "Monday :12:00 •
                // 12:15", with times in the device format.
                if (j > 0) {
                    scheduleBuilder.append(" ");
                }
                scheduleBuilder.append(DateUtils.formatDateTime(context, schedule.getTime(), DateUtils.FORMAT_SHOW_TIME));
                if (j < schedulesCount - 1) {
                    scheduleBuilder.append(" ").append("\u2022");
                }
            }
            views.setTextViewText(R.id.itemTime, scheduleBuilder);
            views.setViewVisibility(android.R.id.empty, View.GONE);
        }
    }


    /**
     * Gets the number of schedules to display, depending on widget width.
     *
     * @param newOptions Widgets options.
     * @param dateLabel  Date label that will be prepended to text.
     */
    private int getSchedulesCount(final Context context, final Bundle newOptions, final CharSequence dateLabel) {
        int maxSchedules;

        // The label width is its natural one-line width: the text is measured in the Body1 style
        // with an unspecified size spec.
        int labelWidth = 0;
        if (!TextUtils.isEmpty(dateLabel)) {
            final TextView dateTextView = new TextView(context);
            dateTextView.setTextAppearance(context, R.style.TextAppearance_AppCompat_Body1);
            dateTextView.setText(dateLabel);
            dateTextView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            labelWidth = dateTextView.getMeasuredWidth();
        }

        // A noon time in the device's time format, passed through FormatUtils.formatTimeAmPm, is
        // measured once as the width of every departure.
        if (mScheduleTextWidth == Integer.MIN_VALUE) {
            final TextView scheduleTextView = new TextView(context);
            scheduleTextView.setTextAppearance(context, R.style.TextAppearance_AppCompat_Body1);

            // set text to 12:00 to be sure to get a correct number of schedules
            final Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 12);
            calendar.set(Calendar.MINUTE, 0);
            final Date date = calendar.getTime();
            final DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(context);
            final String timeText = dateFormat.format(date);

            scheduleTextView.setText(FormatUtils.formatTimeAmPm(context, timeText));
            scheduleTextView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            mScheduleTextWidth = scheduleTextView.getMeasuredWidth();
        }

        if (mDotTextWidth == Integer.MIN_VALUE) {
            TextView dotTextView = new TextView(context);
            dotTextView.setTextAppearance(context, R.style.TextAppearance_AppCompat_Body1);
            dotTextView.setText(" \u2022 ");
            dotTextView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            mDotTextWidth = dotTextView.getMeasuredWidth();
        }

        // Gets the minimum width for the widget
        final Resources r = context.getResources();
        final DisplayMetrics metrics = r.getDisplayMetrics();
        // The system reports the widget's minimum width in dp, so it is converted to pixels before
        // being compared with the measured text widths.
        int minWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH), metrics);

        maxSchedules = minWidth;
        maxSchedules -= labelWidth;
        // Subtracts the label, then half a separator width for each gap, where the gap count is
        // the times that fit the full width minus one. For example, 400px wide, 80px per time,
        // 20px separator and no label: 400/80=5, (5-1)*10=40, and (400-40)/80=4 with integer
        // division.
        maxSchedules -= (minWidth / mScheduleTextWidth - 1) * (mDotTextWidth / 2);

        maxSchedules /= mScheduleTextWidth;

        return maxSchedules;
    }

    /**
     * Whether to show the date or not.
     */
    private boolean showDate(final Date time) {
        // Compares only the time of day of the departure and of now, ignoring the date.
        final long timeMillis = CalendarUtils.getMillisOfDay(time);
        final long nowMillis = CalendarUtils.getMillisOfDay(System.currentTimeMillis());

        // True only when the departure is not today and its time of day is later than now's. At
        // 22:00, a departure tomorrow at 06:00 gets no label, but one on a later day at 23:00
        // does.
        return !DateUtils.isToday(time.getTime()) && timeMillis > nowMillis;
    }

    /**
     * Schedule a widget update.
     *
     * @param nextDate     Date when to update the widget.
     * @param appWidgetIds Widget IDs.
     */
    private void scheduleUpdate(final Context context, final Date nextDate, final int appWidgetIds) {
        final Date now = new Date();
        // The target is one minute after the departure, so the refresh runs once that departure
        // has passed.
        final Date nextDateBeforeHour = CalendarUtils.addMinutes(nextDate, 1);

        //@formatter:off
        if (sNextSchedule.before(now) ||
                (nextDateBeforeHour.before(sNextSchedule) && now.before(nextDateBeforeHour)))
            //@formatter:on
        {
            sNextSchedule = nextDateBeforeHour;
            // A target that is not after now is logged, but the alarm is still set with it.
            if (!sNextSchedule.after(now)) {
                Log.w(TAG, String.format("Schedule time is in the past : %s, now = %s", sNextSchedule, now));
            }

            scheduleUpdate(context, sNextSchedule.getTime());
        } else {
            Log.v(TAG, String.format("Don't schedule at %s (%s): already scheduled at %s", nextDate, nextDateBeforeHour, sNextSchedule));
        }
    }

    private void scheduleUpdate(final Context context, final long time) {
        final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr == null) {
            return;
        }

        // Cancels the previous PendingIntent, so at most one refresh alarm from this class is
        // pending at a time.
        if (sUpdatePendingIntent != null) {
            alarmMgr.cancel(sUpdatePendingIntent);
        }

        // From Android O, the alarm starts WidgetUpdateService as a foreground service; earlier
        // versions send a broadcast with the widget-update action string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sUpdatePendingIntent = getPendingIntent(context);
        } else {
            sUpdatePendingIntent = getPendingIntentLegacy(context);
        }

        // The planned run time is recorded in preferences before the alarm is set.
        PrefUtils.logWidgetNextExecution(context, time);
        // RTC uses wall-clock time and does not wake the device, and the platform may deliver set
        // alarms inexactly.
        alarmMgr.set(AlarmManager.RTC, time, sUpdatePendingIntent);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private PendingIntent getPendingIntent(final Context context) {
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent identity each time
        // and updates its extras.
        return PendingIntent.getForegroundService(context, 0, new Intent(context, WidgetUpdateService.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getPendingIntentLegacy(final Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent("net.garvotia.appwidget.WidgetProvider.ACTION_WIDGET_UPDATE"), 0);
    }

    /**
     * Holds the route, stop and schedule list from one load so they reach bindView together.
     * toString shows only the codes and the schedule count.
     */
    private class StopWidgetData {
        private Route mRoute;
        private Stop mStop;
        private List<Schedule> mSchedules;

        public StopWidgetData(final Route route, final Stop stop, final List<Schedule> schedules) {
            this.mRoute = route;
            this.mStop = stop;
            this.mSchedules = schedules;
        }

        public Route getRoute() {
            return mRoute;
        }

        public Stop getStop() {
            return mStop;
        }

        public List<Schedule> getSchedules() {
            return mSchedules;
        }

        @Override
        public String toString() {
            return "StopWidgetData{" +
                    "mRoute=" + (mRoute == null ? null : mRoute.getCode()) +
                    ", mStop=" + (mStop == null ? null : mStop.getStopCode()) +
                    ", mSchedules=" + (mSchedules == null ? null : mSchedules.size()) +
                    '}';
        }
    }
}
