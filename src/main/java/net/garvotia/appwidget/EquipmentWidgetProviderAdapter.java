/*
 * Fills an equipment home-screen widget in two stages: a header showing name, icon and color, then
 * a live status line for bike stations and car parks. onUpdate loads the equipment from the
 * database on an I/O thread and passes it to bindView on the main thread. bindView pushes the
 * header at once, then starts a second load by type whose result goes through bindBicloo or
 * bindPark into the same RemoteViews, which is pushed again. onClick loads the same equipment and
 * opens its detail screen. A failed load is logged, and onUpdate also shows the widget's error
 * state.
 */
package net.garvotia.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import net.garvotia.R;
import net.garvotia.activity.EquipmentActivity;
import net.garvotia.data.gateway.database.EquipmentsDatabaseGateway;
import net.garvotia.data.gateway.file.ParksFileGateway;
import net.garvotia.data.model.Bicloo;
import net.garvotia.data.model.Equipment;
import net.garvotia.data.model.Park;
import net.garvotia.data.repository.BikesRepository;
import net.garvotia.manager.WidgetManager;
import net.garvotia.utils.FormatUtils;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.Optional;

public class EquipmentWidgetProviderAdapter implements WidgetProviderAdapter {

    private static final String TAG = LogUtil.makeLogTag(EquipmentWidgetProviderAdapter.class);

    @Override
    public void onClick(@NonNull final Context context, @NonNull final WidgetManager manager, @NonNull final Equipment.Type type, final long equipmentId, final int appWidgetId) {
        final EquipmentsDatabaseGateway gateway = new EquipmentsDatabaseGateway();
        // The database read runs on the I/O scheduler, and the callbacks come back on the main
        // thread, so the activity starts from the main thread.
        gateway.getEquipment(equipmentId, type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<Equipment>() {
                    @Override
                    public void onSuccess(Equipment equipment) {
                        final Intent intent = EquipmentActivity.create(context, equipment);
                        // A widget context is not an Activity, so NEW_TASK is required to start an
                        // activity from it; CLEAR_TASK replaces any task already holding that
                        // activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // If the load fails, a click has no visible effect; the error is only
                        // logged.
                        Log.e(TAG, e.getMessage(), e);
                    }
                });
    }

    @Override
    public void onUpdate(@NonNull final Context context, @NonNull final AppWidgetManager appWidgetManager, @NonNull final Equipment.Type equipmentType, final long equipmentId, final int appWidgetId) {

        final EquipmentsDatabaseGateway gateway = new EquipmentsDatabaseGateway();
        gateway.getEquipment(equipmentId, equipmentType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<Equipment>() {
                    @Override
                    public void onSuccess(Equipment equipment) {
                        bindView(context, appWidgetManager, appWidgetId, equipment);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage(), e);
                        // Unlike bindView's own error path, this form takes the context, manager
                        // and widget id, so WidgetProvider applies the error state itself.
                        WidgetProvider.bindError(context, appWidgetManager, appWidgetId);
                    }
                });
    }

    private void bindView(@NonNull final Context context, @NonNull final AppWidgetManager appWidgetManager, final int appWidgetId, @Nullable final Equipment equipment) {
        // A new RemoteViews is built on each update. The async callbacks below change this same
        // instance and push it again, so their push holds both the header and the status text.
        final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        // A null equipment only marks rv with the error state and returns before the header or any
        // status load is bound; this branch makes no updateAppWidget call.
        if (equipment == null) {
            WidgetProvider.bindError(rv);
            return;
        }

        final Equipment.Type type = equipment.getType();
        WidgetProvider.setOnClickIntent(context, appWidgetId, rv);
        // The shared widget layout also has a description row, used by stop widgets; equipment
        // widgets hide it and show the icon and symbol instead.
        rv.setViewVisibility(R.id.itemDescription, View.GONE);
        rv.setViewVisibility(R.id.itemIcon, View.VISIBLE);
        rv.setViewVisibility(R.id.itemSymbol, View.VISIBLE);
        rv.setTextViewText(R.id.itemTitle, equipment.getName());
        rv.setImageViewResource(R.id.itemIcon, type.getIconMediumRes());
        // setColorFilter is called by name on the header background view, with a color read from
        // the type's color resource.
        rv.setInt(R.id.widgetHeaderBackground, "setColorFilter", ContextCompat.getColor(context, type.getColorRes()));
        // This first push shows the header right away, before the status request finishes.
        appWidgetManager.updateAppWidget(appWidgetId, rv);

        // Only the bike-station and car-park types get a status line; any other type keeps just
        // the header from the first push.
        switch (type) {
            case TYPE_BICLOO:

                new BikesRepository()
                        .getBicloo(context, equipment.getId())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new DisposableSingleObserver<Optional<Bicloo>>() {
                            @Override
                            public void onSuccess(final Optional<Bicloo> optional) {
                                // An empty Optional means no station data. The error state is
                                // written onto the already-bound rv and pushed, so the header
                                // stays and the status shows the error.
                                if (optional.isEmpty()) {
                                    WidgetProvider.bindError(rv);
                                    appWidgetManager.updateAppWidget(appWidgetId, rv);
                                } else {
                                    bindBicloo(context, optional.get(), rv);
                                    appWidgetManager.updateAppWidget(appWidgetId, rv);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.e(TAG, e.getMessage(), e);
                                WidgetProvider.bindError(rv);
                                appWidgetManager.updateAppWidget(appWidgetId, rv);
                            }
                        });
                break;
            case TYPE_PARK:
                final ParksFileGateway gateway = new ParksFileGateway();

                // No schedulers are set on this chain, so its callbacks run on whatever thread the
                // Single from getPark emits on.
                gateway.getPark(context, equipment.getId())
                        .subscribe(new DisposableSingleObserver<Optional<Park>>() {
                            @Override
                            public void onSuccess(final Optional<Park> optional) {
                                if (optional.isEmpty()) {
                                    WidgetProvider.bindError(rv);
                                    appWidgetManager.updateAppWidget(appWidgetId, rv);
                                } else {
                                    final Park park = optional.get();
                                    bindPark(context, park, rv);
                                    appWidgetManager.updateAppWidget(appWidgetId, rv);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.e(TAG, e.getMessage(), e);
                                WidgetProvider.bindError(rv);
                                appWidgetManager.updateAppWidget(appWidgetId, rv);
                            }
                        });

                break;
        }
    }

    /**
     * Formats the available bikes and free stands as two plural strings joined by
     * FormatUtils.formatWithDot. A null bicloo leaves rv untouched, but the caller still pushes
     * it.
     */
    private void bindBicloo(@NonNull final Context context, @Nullable final Bicloo bicloo, @NonNull final RemoteViews rv) {
        if (bicloo == null) {
            return;
        }

        final Resources resources = context.getResources();
        // The count both picks the plural form and fills the format argument. For example, 1 picks
        // the singular form, and 7 picks the plural form with 7 in the text.
        String availableBikeText = resources.getQuantityString(R.plurals.ui_bikes_remainingBikes, bicloo.getAvailableBike(), bicloo.getAvailableBike());
        String availableSlotText = resources.getQuantityString(R.plurals.ui_bikes_remainingSlots, bicloo.getAvailableBikeStands(), bicloo.getAvailableBikeStands());

        rv.setTextViewText(R.id.itemTime, FormatUtils.formatWithDot(availableBikeText, availableSlotText));
        // The empty-state view is hidden only after the status text has been set.
        rv.setViewVisibility(android.R.id.empty, View.GONE);
    }

    /**
     * Maps the park's numeric status to one line of text. Status 1 and 2 each have a fixed string,
     * status 5 shows the free spaces as a plural (for example 12 gives the plural form with 12),
     * and any other value shows the no-data string.
     */
    private void bindPark(@NonNull final Context context, @Nullable final Park park, @NonNull final RemoteViews rv) {
        if (park == null) {
            return;
        }

        final Resources resources = context.getResources();
        final String text;
        switch (park.getStatus()) {
            case 1:
                text = resources.getString(R.string.ui_parks_status_closed);
                break;
            case 2:
                text = resources.getString(R.string.ui_parks_status_subscribers);
                break;
            case 5:
                text = resources.getQuantityString(R.plurals.ui_bikes_remainingSlots, park.getSpacesAvailable(), park.getSpacesAvailable());
                break;
            default:
                text = resources.getString(R.string.ui_error_noData);
                break;
        }

        rv.setTextViewText(R.id.itemTime, text);
        rv.setViewVisibility(android.R.id.empty, View.GONE);
    }
}
