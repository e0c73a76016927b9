/*
 * Lists the saved place-type equipment, adds places picked in a place finder screen, renames one
 * entry through an input dialog and deletes several at once through a contextual action mode. Each
 * write (insert, update, remove) runs on an io thread through the database gateway, then calls
 * load() to refresh the list and starts a sync write if the fragment is still attached. load()
 * cancels its previous query before starting a new one, so only the latest result fills the
 * adapter. All subscriptions go into mDisposables, which onDestroy disposes. Whether mActionMode
 * is set decides if a tap renames an item or only updates the selection.
 */
package net.garvotia.fragment.impl;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.MultiChoiceModeListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import net.garvotia.R;
import net.garvotia.activity.PlaceFinderActivity;
import net.garvotia.adapter.EquipmentPlaceArrayAdapter;
import net.garvotia.data.gateway.database.EquipmentsDatabaseGateway;
import net.garvotia.data.model.Equipment;
import net.garvotia.data.model.Equipment.Type;
import net.garvotia.data.model.Place;
import net.garvotia.fragment.ListFragment;
import net.garvotia.service.SyncService;
import net.garvotia.utils.CrashlyticsUtils;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.Optional;
import net.garvotia.utils.WordUtils;

public class PlacesManagerFragment extends ListFragment {

    private static final String TAG = LogUtil.makeLogTag(PlacesManagerFragment.class);

    /**
     * Filled and cleared only by load()'s success callback, on the main thread.
     */
    private EquipmentPlaceArrayAdapter mAdapter;
    /**
     * Non-null only while the contextual mode is showing: set in onPrepareActionMode and cleared
     * in onDestroyActionMode.
     */
    private ActionMode mActionMode;
    private EquipmentsDatabaseGateway mEquipmentsDatabaseGateway;
    private FloatingActionButton mFab;

    /**
     * Holds every subscription this fragment starts; disposing it in onDestroy stops all pending
     * loads and writes together.
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();
    /**
     * Kept apart from the composite so each new load can cancel the query before it.
     */
    private Disposable mLoaderSubscription;

    @Override
    @SuppressLint("NewApi")
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new EquipmentPlaceArrayAdapter(getActivity(), new ArrayList<Equipment>());
        setListAdapter(mAdapter);

        final ListView listView = getListView();
        // In modal multiple choice, checking an item starts the action mode that
        // mMultiChoiceModeListener drives.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(mMultiChoiceModeListener);
        listView.setOnItemLongClickListener(mOnItemLongClickListener);
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mEquipmentsDatabaseGateway = new EquipmentsDatabaseGateway();
        // The gateway has to exist before load(), which queries through it.
        load();
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_places_manager, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setEmptyText(getText(R.string.ui_addresses_empty));

        mFab = view.findViewById(R.id.menuAdd);
        mFab.setOnClickListener(v -> findPlace());
    }

    @Override
    public void onDestroy() {
        // After this, pending callbacks see isDisposed() as true and skip their reloads.
        mDisposables.dispose();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and results without a place save nothing; the request code is not
        // checked, so any OK result carrying a place is added.
        if (resultCode == Activity.RESULT_OK) {
            final Place place = PlaceFinderActivity.getPlace(data);
            if (place != null) {
                addPlace(place);
            }
        }
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        super.onListItemClick(l, v, position, id);

        // Outside selection a tap opens the rename dialog; during selection the list has already
        // toggled the tapped row, so only the mode is refreshed or finished.
        if (mActionMode == null) {
            editItem(position);
        } else {
            onItemSelected();
        }
    }

    public void findPlace() {
        final Intent intent = PlaceFinderActivity.create(getActivity(), true);
        // The result comes back through onActivityResult.
        startActivityForResult(intent, 1);
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void addPlace(final Place place) {
        // observeOn(io) keeps both the mapping and the insert in onSuccess off the main thread;
        // the load() called from there moves its own adapter update back to the main thread.
        Single
                .just(place)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .map(mapPlaceToEquipment())
                .doOnSubscribe(mDisposables::add)
                .subscribe(new DisposableSingleObserver<Optional<Equipment>>() {
                    @Override
                    public void onSuccess(final Optional<Equipment> optionalEquipment) {
                        // Empty when no id could be allocated, so nothing is inserted.
                        if (optionalEquipment.isEmpty()) {
                            return;
                        }

                        final EquipmentsDatabaseGateway equipmentsDatabaseGateway = new EquipmentsDatabaseGateway();
                        equipmentsDatabaseGateway.insert(optionalEquipment.get());

                        if (getActivity() != null) {
                            SyncService.startWrite(getActivity());
                        }

                        // Disposed once mDisposables is disposed in onDestroy, which skips the
                        // reload.
                        if (!isDisposed()) {
                            load();
                        }
                    }

                    @Override
                    public void onError(final Throwable e) {
                        Log.e(TAG, e.getMessage(), e);
                        CrashlyticsUtils.logException(e);
                    }
                });
    }

    /**
     * Builds the equipment row for a picked place under a freshly allocated place id; an id of -1
     * yields an empty Optional that addPlace ignores.
     */
    private Function<Place, Optional<Equipment>> mapPlaceToEquipment() {
        return place -> {
            final EquipmentsDatabaseGateway equipmentsDatabaseGateway = new EquipmentsDatabaseGateway();
            final long newId = equipmentsDatabaseGateway.getNewId(Type.TYPE_PLACE);

            if (newId == -1L) {
                return new Optional<>(null);
            }

            final String name = place.getName();
            final String normalizedName = WordUtils.normalize(name);
            // A place with an empty vicinity stores its own name as the address; otherwise the
            // vicinity is used.
            final String address =
                    TextUtils.isEmpty(place.getVicinity())
                            ? place.getName()
                            : place.getVicinity();

            final Equipment equipment = new Equipment();
            equipment.setId(newId);
            equipment.setType(Type.TYPE_PLACE);
            equipment.setName(name);
            equipment.setNormalizedName(normalizedName);
            equipment.setAddress(address);
            equipment.setLatitude(place.getLocation().latitude);
            equipment.setLongitude(place.getLocation().longitude);

            return new Optional<>(equipment);
        };
    }

    /**
     * Chargement du fragment.
     */
    private void load() {
        // Without this cancel, an older, slower query could overwrite the adapter after a newer
        // one.
        if (mLoaderSubscription != null) {
            mLoaderSubscription.dispose();
        }

        mLoaderSubscription = mEquipmentsDatabaseGateway.getEquipments(Type.TYPE_PLACE)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<List<Equipment>>() {
                    @Override
                    public void onSuccess(final List<Equipment> equipements) {
                        // Guards against a result arriving after this load was replaced or the
                        // fragment destroyed.
                        if (isDisposed()) return;

                        // Clearing first makes the adapter an exact copy of the query result
                        // instead of appending to it.
                        mAdapter.clear();
                        mAdapter.addAll(equipements);
                    }

                    @Override
                    public void onError(final Throwable e) {
                        Log.e(TAG, e.getMessage(), e);
                        CrashlyticsUtils.logException(e);
                    }
                });

        // Also added to the composite so onDestroy cancels it; disposed earlier loaders stay in
        // the composite.
        mDisposables.add(mLoaderSubscription);
    }

    /**
     * Called after a check toggles: with nothing checked the mode ends, otherwise invalidate
     * re-runs onPrepareActionMode so the Edit item follows the count.
     */
    public void onItemSelected() {
        if (mActionMode != null) {
            if (!hasItemChecked()) {
                mActionMode.finish();
            } else {
                mActionMode.invalidate();
            }
        }
    }

    /**
     * Edit is only visible when a single item is checked, so the first checked position is that
     * item.
     */
    private void editCheckedItem() {
        final int position = getFirstCheckedPosition();
        editItem(position);
    }

    /**
     * The dialog starts with the current name; its callback changes the same Equipment object in
     * place before saving it.
     */
    private void editItem(final int position) {
        final Equipment equipment = getEquipment(position);
        final String name = equipment.getName();

        new MaterialDialog.Builder(getActivity())
                .title(R.string.ui_rename)
                .negativeText(android.R.string.cancel)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                .input(null, name, true,
                        (dialog, input) -> {
                            final String newName;
                            // An emptied field resets the name to the stored address.
                            if (TextUtils.isEmpty(input)) {
                                newName = equipment.getAddress();
                            } else {
                                newName = input.toString();
                            }
                            // The normalized name is recomputed so it always matches the displayed
                            // name.
                            final String normalizedName = WordUtils.normalize(newName);
                            equipment.setName(newName);
                            equipment.setNormalizedName(normalizedName);

                            updateItem(equipment);
                        })
                .showListener(dialog ->
                        ((MaterialDialog) dialog).getInputEditText().selectAll()
                )
                .show();

    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void updateItem(final Equipment equipment) {
        // The update runs on io and the callbacks on the main thread; success reloads the list and
        // starts a sync write.
        mEquipmentsDatabaseGateway.update(equipment)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(mDisposables::add)
                .subscribe(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        if (!isDisposed()) {
                            load();
                        }
                        // getActivity() is null once the fragment is detached, and the sync start
                        // is then skipped.
                        if (getActivity() != null) {
                            SyncService.startWrite(getActivity());
                        }
                    }

                    @Override
                    public void onError(final Throwable e) {
                        Log.e(TAG, e.getMessage(), e);
                        CrashlyticsUtils.logException(e);
                    }
                });
    }

    /**
     * Reads the checked items before onActionItemClicked finishes the mode, because
     * onDestroyActionMode clears the choices.
     */
    private void deleteSelectedItems() {
        final List<Equipment> itemsToRemove = new ArrayList<>();

        final SparseBooleanArray checkedItemPositions = getListView().getCheckedItemPositions();
        // The array may hold false entries for rows that were unchecked, so each value is tested,
        // not just its key.
        for (int i = 0; i < checkedItemPositions.size(); i++) {
            final boolean isChecked = checkedItemPositions.valueAt(i);
            final int position = checkedItemPositions.keyAt(i);

            if (isChecked) {
                itemsToRemove.add(getEquipment(position));
            }
        }

        // All checked items are removed in one gateway call, followed by a single reload and sync
        // write.
        mEquipmentsDatabaseGateway.remove(itemsToRemove)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(mDisposables::add)
                .subscribe(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        if (!isDisposed()) {
                            load();
                        }
                        if (getActivity() != null) {
                            SyncService.startWrite(getActivity());
                        }
                    }

                    @Override
                    public void onError(final Throwable e) {
                        Log.e(TAG, e.getMessage(), e);
                        CrashlyticsUtils.logException(e);
                    }
                });
    }

    private Equipment getEquipment(final int position) {
        // The adapter hands items back as Object, so the cast restores the Equipment type.
        return (Equipment) mAdapter.getItem(position);
    }

    private final OnItemLongClickListener mOnItemLongClickListener = (parent, view, position, id) -> {
        // Checking a row in modal mode starts the action mode if none is showing; returning true
        // consumes the long press so the list's default handling does not also toggle it.
        getListView().setItemChecked(position, !getListView().isItemChecked(position));
        onItemSelected();
        return true;
    };

    private final MultiChoiceModeListener mMultiChoiceModeListener = new MultiChoiceModeListener() {

        @Override
        public void onItemCheckedStateChanged(final ActionMode mode, final int position, final long id, final boolean checked) {
            // Re-runs onPrepareActionMode so the Edit item hides as soon as a second row is
            // checked.
            mode.invalidate();
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
            final Activity activity = getActivity();
            final Context context = getActivity();

            // Status bar coloring exists only from Lollipop on, so older devices keep their
            // default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final int color = ContextCompat.getColor(context, R.color.action_mode_dark);
                activity.getWindow().setStatusBarColor(color);
            }

            final MenuInflater menuInflater = activity.getMenuInflater();
            menuInflater.inflate(R.menu.fragment_places_contextual, menu);

            // The button stays hidden during selection and is shown again in onDestroyActionMode.
            mFab.hide();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
            // Runs on every invalidate as well as at start, so mActionMode is set before any tap
            // during selection reaches onListItemClick.
            mActionMode = mode;

            final MenuItem menuEdit = menu.findItem(R.id.menuEdit);
            menuEdit.setVisible(!hasMultipleItemsChecked());

            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            if (item.getItemId() == R.id.menuDelete) {
                deleteSelectedItems();
            } else if (item.getItemId() == R.id.menuEdit) {
                editCheckedItem();
            }

            // The mode ends after either action; delete has already copied the checked items it
            // needs.
            mode.finish();
            return true;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onDestroyActionMode(final ActionMode mode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final Context context = getActivity();
                // Puts back the regular status bar color that onCreateActionMode replaced.
                final int color = ContextCompat.getColor(context, R.color.acapulco_dark);
                getActivity().getWindow().setStatusBarColor(color);
            }

            // Clearing checks and mActionMode makes the next tap open the rename dialog again;
            // notifyDataSetChanged redraws the rows as unchecked.
            uncheckAll();
            getListView().clearChoices();
            mActionMode = null;
            mAdapter.notifyDataSetChanged();

            mFab.show();
        }
    };

}
