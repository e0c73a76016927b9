/*
 * Lets the user pick a place from a list fragment driven by a search view in the host activity.
 * Each keystroke runs a local equipment search right away and a cloud places search after a 400 ms
 * pause. With an empty query, unless only addresses are wanted, it shows the current-location
 * entry, saved places and history in that order. Tapping a place stores it as the activity result
 * and finishes the activity. Every subscription goes into mDisposables, which onDestroyView
 * clears, and each kind of search also keeps its own handle so that a new request can cancel the
 * previous one.
 */
package net.garvotia.fragment.impl;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.garvotia.R;
import net.garvotia.activity.PlacesManagerActivity;
import net.garvotia.adapter.PlaceAdapter;
import net.garvotia.data.gateway.cloud.PlacesCloudGateway;
import net.garvotia.data.gateway.database.EquipmentsDatabaseGateway;
import net.garvotia.data.model.Action;
import net.garvotia.data.model.Equipment;
import net.garvotia.data.model.Place;
import net.garvotia.fragment.ListFragment;
import net.garvotia.manager.PlaceHistoryManager;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.PermissionUtils;
import net.garvotia.view.ModalSearchView;

public class PlaceFinderFragment extends ListFragment implements ModalSearchView.OnQueryTextListener {

   private static final String TAG = LogUtil.makeLogTag(PlaceFinderFragment.class);
   /**
    * Equipment types missing from this map give a null type to the Place built in
    * EQUIPMENTS_TO_PLACES.
    */
   private static final Map<Equipment.Type, net.garvotia.data.model.Place.Type> TYPE_MAP;

   static {
      TYPE_MAP = new HashMap<>();
      TYPE_MAP.put(Equipment.Type.TYPE_STOP, net.garvotia.data.model.Place.Type.STOP);
      TYPE_MAP.put(Equipment.Type.TYPE_BICLOO, net.garvotia.data.model.Place.Type.BICLOO);
      TYPE_MAP.put(Equipment.Type.TYPE_PARK, net.garvotia.data.model.Place.Type.PARK);
      TYPE_MAP.put(Equipment.Type.TYPE_PLACE, net.garvotia.data.model.Place.Type.FAVORITE);
   }

   /**
    * Converts equipment rows into Place rows for the saved-places load and the keyword search. The
    * location is the centroid when there is one, otherwise the position. The vicinity is the
    * address, or the details when the address is null.
    */
   private static final Function<List<Equipment>, List<Place>> EQUIPMENTS_TO_PLACES = equipments -> {
      final List<net.garvotia.data.model.Place> placeList = new ArrayList<>();
      for (final Equipment equipment : equipments) {
         final net.garvotia.data.model.Place.Type type = TYPE_MAP.get(equipment.getType());
         final Place place = new Place(type);
         place.setId(String.valueOf(equipment.getId()));
         place.setName(equipment.getName());
         LatLng centroid;
         if ((centroid = equipment.getCentroid()) != null) {
            place.setLocation(centroid);
         } else {
            place.setLocation(equipment.getPosition());
         }
         place.setVicinity(equipment.getAddress() == null ? equipment.getDetails() : equipment.getAddress());
         placeList.add(place);
      }
      return placeList;
   };

   /**
    * Reads back the extra that returnResult writes under the same key; a null intent gives null.
    */
   public static Place getPlace(final Intent data) {
      return data == null ? null : data.getParcelableExtra("PlaceFinderFragment.PLACE");
   }

   /**
    * Builds the argument bundle that onCreate reads. The optional query key read in
    * onActivityCreated is not set here.
    */
   public static Bundle create(final boolean showOnlyAddresses, final boolean showCurrentLocation) {
      final Bundle args = new Bundle();
      args.putBoolean("PlaceFinderFragment.SHOW_ONLY_ADDRESSES", showOnlyAddresses);
      args.putBoolean("PlaceFinderFragment.SHOW_CURRENT_LOCATION", showCurrentLocation);
      return args;
   }

   /**
    * Posts mTrigger on the main thread so the cloud search can be delayed until typing pauses.
    */
   private final Handler mHandler = new Handler(Looper.getMainLooper());

   private PlaceAdapter mPlaceAdapter;
   private PlacesCloudGateway mPlacesController;
   private EquipmentsDatabaseGateway mEquipmentsDatabaseGateway;
   private PlaceHistoryManager mPlaceHistoryManager;
   private FusedLocationProviderClient mLocationClient;
   /**
    * Per-kind handles, disposed before a new request of the same kind starts so that late results
    * cannot land on top of newer ones.
    */
   private Disposable mCurrentSearch;
   private Disposable mCurrentUserPlaceSearch;
   private Disposable mCurrentPlacesSubscription;
   /**
    * Latest query text, written by onQueryTextChange and read by mTrigger and onResume.
    */
   private String mCurrentFilter;
   private View mFooter;

   private ModalSearchView mModalSearchView;

   /**
    * The filter is checked again when this runs, because clearing the text does not remove an
    * already-posted trigger.
    */
   private final Runnable mTrigger = new Runnable() {
      @Override
      public void run() {
         if (!TextUtils.isEmpty(mCurrentFilter)) {
            searchForPlaces(mCurrentFilter);
         }
      }
   };

   private boolean mShowOnlyAddresses;
   private boolean mShowCurrentLocation;
   /**
    * Current-location entry that is waiting for permission and a location fix before it can be
    * returned.
    */
   private Place mPendingPlaceResult;

   /**
    * Ids 0 and 1 are the values that onActionItemClick switches on.
    */
   private final Action mManageAddressesAction = new Action(0, R.string.ui_settings_addresses_manager);
   private final Action mClearHistoryAction = new Action(1, R.string.ui_search_clearHistory);
   /**
    * clear() disposes every subscription it holds but leaves the container usable, so a recreated
    * view can add new ones.
    */
   private final CompositeDisposable mDisposables = new CompositeDisposable();

   @Override
   public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      mPlaceAdapter = new PlaceAdapter(requireContext());
      mPlacesController = new PlacesCloudGateway(requireContext());
      mEquipmentsDatabaseGateway = new EquipmentsDatabaseGateway();
      mPlaceHistoryManager = new PlaceHistoryManager(requireContext());

      if (getArguments() != null) {
         mShowOnlyAddresses = getArguments().getBoolean("PlaceFinderFragment.SHOW_ONLY_ADDRESSES");
         mShowCurrentLocation = getArguments().getBoolean("PlaceFinderFragment.SHOW_CURRENT_LOCATION");
      }

      mLocationClient = LocationServices.getFusedLocationProviderClient(requireContext());
   }

   @Override
   public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_place_finder, container, false);
   }

   @Override
   public void onViewCreated(final View view, final Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);

      final ListView listView = getListView();

      // The footer is hidden at first and is added as non-selectable; searchForPlaces shows it
      // once cloud results arrive.
      mFooter = LayoutInflater.from(requireContext()).inflate(R.layout.list_footer_powered_by_osm, listView, false);
      mFooter.setVisibility(View.GONE);
      listView.addFooterView(mFooter, null, false);
      listView.setFooterDividersEnabled(false);
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      // The search view lives in the activity's layout, so it may be null; every later use checks
      // for that.
      mModalSearchView = requireActivity().findViewById(R.id.searchView);
      if (mModalSearchView != null) {
         mModalSearchView.setOnQueryTextListener(this);
         mModalSearchView.requestFocus();
         mModalSearchView.setHint(mShowOnlyAddresses
               ? R.string.ui_search_address_hint
               : R.string.ui_search_address_stop_park_bike_hint);
      }

      if (getArguments() != null) {
         // An optional prefilled query is put into the search view and selected so that typing
         // replaces it.
         final String queryFromArgs = getArguments().getString("PlaceFinderFragment.QUERY");
         if (queryFromArgs != null && mModalSearchView != null) {
            mModalSearchView.setText(queryFromArgs);
            mModalSearchView.setSelected(true);
            mModalSearchView.selectAll();
         }
      }

      setEmptyText(getString(R.string.ui_addresses_noResults));
      setListAdapter(mPlaceAdapter);
   }

   @Override
   public void onResume() {
      super.onResume();
      // Reloads the default sections on each resume, for example after returning from the places
      // manager, but only while there is no query, so typed results are kept.
      if (!mShowOnlyAddresses && TextUtils.isEmpty(mCurrentFilter)) {
         loadUserPlaces();
      }
   }

   @Override
   public void onDestroyView() {
      // Removing the pending trigger stops a cloud search from starting after the view is gone.
      mHandler.removeCallbacks(mTrigger);
      mDisposables.clear();
      super.onDestroyView();
   }

   @Override
   public void onListItemClick(ListView listView, View view, int position, long id) {
      super.onListItemClick(listView, view, position, id);

      // A row can be either an Action appended by the result observers or a Place.
      final Object item = listView.getItemAtPosition(position);
      if (item instanceof Action) {
         onActionItemClick((Action) item);
      } else if (item instanceof Place) {
         onPlaceItemClick((Place) item);
      }
   }

   @Override
   public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      // Retries setLocation whatever the request code or result; setLocation checks the permission
      // itself, so a denial does nothing.
      setLocation();
   }

   private void onActionItemClick(final Action action) {
      Intent intent = null;
      switch (action.getId()) {
         case 0:
            intent = new Intent(getActivity(), PlacesManagerActivity.class);
            break;
         // Clears the history and reloads the sections; the fall-through into default only breaks,
         // and the intent stays null.
         case 1:
            mPlaceHistoryManager.clear();
            loadUserPlaces();
         default:
            break;
      }
      if (intent != null) {
         startActivity(intent);
      }
   }

   private void onPlaceItemClick(final Place item) {
      // Favorites and the current-location entry are kept out of the history.
      if (!item.isFavorite() && !item.isCurrentLocation()) {
         mPlaceHistoryManager.add(item);
      }
      if (item.isCurrentLocation()) {
         mPendingPlaceResult = item;
         // Continues at once if location permission is held; otherwise it requests it with code 1,
         // and onRequestPermissionsResult resumes the flow.
         if (!item.isCurrentLocation() || PermissionUtils.checkLocationPermission(requireContext())) {
            setLocation();
         } else {
            PermissionUtils.requestNeededPermissions(this, 1);
         }
      } else {
         returnResult(item);
      }
   }

   /**
    * Needs both a pending place and the permission; either one missing makes this a no-op.
    */
   private void setLocation() {
      if (mPendingPlaceResult == null) {
         return;
      }

      if (!PermissionUtils.checkLocationPermission(requireContext())) {
         return;
      }

      // get the location
      mLocationClient.getLastLocation()
            .addOnFailureListener(requireActivity(), e -> {
               Log.e(TAG, e.getMessage(), e);
               Toast.makeText(requireContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            })
            .addOnCompleteListener(requireActivity(), task -> {
               final Location location = task.isSuccessful() ? task.getResult() : null;
               if (location == null) {
                  return;
               }

               final LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
               mPendingPlaceResult.setLocation(latLng);
               returnResult(mPendingPlaceResult);
            });
   }

   /**
    * Stores the place under the key that getPlace reads, then finishes the host activity with
    * RESULT_OK.
    */
   private void returnResult(final Place place) {
      final Intent data = new Intent();
      data.putExtra("PlaceFinderFragment.PLACE", place);

      final Activity activity = requireActivity();
      activity.setResult(Activity.RESULT_OK, data);
      activity.finish();
   }

   @Override
   public void onQueryTextChange(final String keyword) {
      mCurrentFilter = keyword;
      // An empty query clears the list in addresses-only mode. Otherwise it restores the default
      // sections and cancels both searches so their late results cannot overwrite them.
      if (TextUtils.isEmpty(mCurrentFilter)) {
         if (mShowOnlyAddresses) {
            mPlaceAdapter.clear();
         } else {
            loadUserPlaces();
            dispose(mCurrentSearch);
            dispose(mCurrentPlacesSubscription);
         }
      } else {
         // The local search runs on every keystroke. The cloud search is re-posted each time, so
         // typing "a", "ab" and "abc" within 400 ms runs the cloud search only for "abc".
         if (!mShowOnlyAddresses) {
            searchForEquipments(mCurrentFilter);
         }
         mHandler.removeCallbacks(mTrigger);
         mHandler.postDelayed(mTrigger, 400);
      }
   }

   private void loadUserPlaces() {
      dispose(mCurrentUserPlaceSearch);
      // concat subscribes to the three Singles one after another and emits their sections in
      // order. The result is a Flowable, which is why a DisposableSubscriber consumes it.
      mCurrentUserPlaceSearch = Single.concat(getCurrentPosition(), getPlaces(), getPlacesHistory())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(getDisposableSubscriber());
      mDisposables.add(mCurrentUserPlaceSearch);
   }

   private Single<ResultSection> getCurrentPosition() {
      // This section is emitted even when empty, because its clearAll flag is what resets the
      // adapter before the other sections are appended.
      final List<Place> list = new ArrayList<>(1);
      if (mShowCurrentLocation) {
         Place place = new Place(Place.Type.CURRENT_LOCATION);
         place.setName(getString(R.string.ui_itineraries_myLocation));
         list.add(place);
      }
      return Single.just(new ResultSection(list, true));
   }

   private Single<ResultSection> getPlacesHistory() {
      // History rows get the clear-history action; clearAll is false, so they add to the rows
      // already shown.
      return mPlaceHistoryManager.get().map(places -> new ResultSection(places, mClearHistoryAction));
   }

   private Single<ResultSection> getPlaces() {
      return mEquipmentsDatabaseGateway.getEquipments(Equipment.Type.TYPE_PLACE)
            .map(EQUIPMENTS_TO_PLACES)
            .map(equipments -> new ResultSection(equipments, mManageAddressesAction, false));
   }

   private void searchForEquipments(final String keyword) {
      dispose(mCurrentSearch);
      // Local results replace the list because clearAll is true; cloud results later append to it.
      // The search view's progress indicator runs from subscribe until terminate.
      mCurrentSearch = mEquipmentsDatabaseGateway.getEquipmentsByKeyword(keyword)
            .map(EQUIPMENTS_TO_PLACES)
            .map(list -> new ResultSection(list, true))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(doOnSubscribeLocal())
            .doAfterTerminate(doOnTerminateLocal())
            .subscribeWith(getSingleObserver());
      mDisposables.add(mCurrentSearch);
   }

   private void searchForPlaces(final String keyword) {
      setBothProgressVisible(true);
      if (mShowOnlyAddresses) {
         mPlaceAdapter.clear();
      }
      dispose(mCurrentPlacesSubscription);
      // The handle is captured in doOnSubscribe so that dispose(mCurrentPlacesSubscription) can
      // cancel this request.
      mPlacesController.get(requireContext(), keyword).doOnSubscribe(disposable -> {
         mDisposables.add(disposable);
         mCurrentPlacesSubscription = disposable;
      }).subscribe(new DisposableSingleObserver<List<Place>>() {
         @Override
         public void onSuccess(final List<Place> places) {
            if (isDisposed()) {
               return;
            }

            // Cloud places are appended to whatever local results are already shown, and the
            // attribution footer is revealed.
            mPlaceAdapter.addAll(places);
            mPlaceAdapter.notifyDataSetChanged();
            mFooter.setVisibility(View.VISIBLE);
            setBothProgressVisible(false);
         }

         @Override
         public void onError(final Throwable error) {
            Log.e(TAG, "onError " + error.getMessage(), error);
            setBothProgressVisible(false);
         }
      });
   }

   /**
    * Handles each section from loadUserPlaces. A section's action row is added only when the
    * section has places, so an empty history shows no clear action. Completion hides the footer.
    */
   private DisposableSubscriber<ResultSection> getDisposableSubscriber() {
      return new DisposableSubscriber<ResultSection>() {
         @Override
         public void onNext(final ResultSection resultSection) {
            if (isDisposed()) {
               return;
            }

            if (resultSection.clearAll) {
               mPlaceAdapter.clear();
            }
            mPlaceAdapter.addAll(resultSection.results);
            if (resultSection.footerAction != null && !resultSection.results.isEmpty()) {
               mPlaceAdapter.add(resultSection.footerAction);
            }
            mPlaceAdapter.notifyDataSetChanged();
         }

         @Override
         public void onError(final Throwable error) {
            Log.e(TAG, error.getMessage(), error);
         }

         @Override
         public void onComplete() {
            mFooter.setVisibility(View.GONE);
         }
      };
   }

   /**
    * Same row handling for the single local search result; the footer is hidden because the list
    * has just been replaced.
    */
   private DisposableSingleObserver<ResultSection> getSingleObserver() {
      return new DisposableSingleObserver<ResultSection>() {
         @Override
         public void onSuccess(final ResultSection resultSection) {
            if (isDisposed()) {
               return;
            }

            if (resultSection.clearAll) {
               mPlaceAdapter.clear();
            }
            mPlaceAdapter.addAll(resultSection.results);
            if (resultSection.footerAction != null && !resultSection.results.isEmpty()) {
               mPlaceAdapter.add(resultSection.footerAction);
            }
            mPlaceAdapter.notifyDataSetChanged();
            mFooter.setVisibility(View.GONE);
         }

         @Override
         public void onError(final Throwable error) {
            Log.e(TAG, error.getMessage(), error);
         }
      };
   }

   private Consumer<Disposable> doOnSubscribeLocal() {
      return disposable -> setModalProgressVisible(true);
   }

   private io.reactivex.functions.Action doOnTerminateLocal() {
      return () -> setModalProgressVisible(false);
   }

   /**
    * Posted to the UI thread, because a doOnSubscribe or doAfterTerminate callback may run off it.
    */
   private void setModalProgressVisible(final boolean visible) {
      requireActivity().runOnUiThread(() -> {
         if (mModalSearchView != null) {
            mModalSearchView.setProgress(visible);
         }
      });
   }

   /**
    * The list is swapped for a progress view only when it is empty: with visible true and no rows,
    * a shown list is hidden; with rows, nothing changes. With visible false, a hidden list is
    * shown again.
    */
   private void setBothProgressVisible(final boolean visible) {
      setModalProgressVisible(visible);

      requireActivity().runOnUiThread(() -> {
         if (visible && mPlaceAdapter.isEmpty() && isListShown()) {
            setListShown(false);
         } else if (!isListShown()) {
            setListShown(true);
         }
      });
   }

   private static void dispose(final Disposable disposable) {
      if (disposable != null) {
         disposable.dispose();
      }
   }

   /**
    * One batch of rows for the adapter: the places, an optional action row appended after them,
    * and whether to empty the adapter first.
    */
   private static class ResultSection {
      List<Place> results;
      Action footerAction;
      boolean clearAll;

      ResultSection(final List<Place> results, final Action footerAction, final boolean clearAll) {
         this.results = results;
         this.footerAction = footerAction;
         this.clearAll = clearAll;
      }

      ResultSection(final List<Place> results, final boolean clearAll) {
         this(results, null, clearAll);
      }

      ResultSection(final List<Place> results, final Action footerAction) {
         this(results, footerAction, false);
      }
   }
}
