/*
 * Base for sections that show a map and follow the device position. Lifecycle callbacks accepted
 * by checkActivity build a location API client on create, connect it on start, stop updates and
 * disconnect on stop, and cancel pending work on destroy. When the map controller reports the map
 * ready, the main equipment and the map bounds are loaded together on the io scheduler and
 * delivered on the main thread. The first valid fix centres the camera. Until that happens, the
 * camera falls back once to the main equipment or the bounds. The floating button recentres on the
 * best known location, asking for permission first.
 */
package net.garvotia.section;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import net.garvotia.R;
import net.garvotia.adapter.SectionPagerAdapter;
import net.garvotia.controller.MapController;
import net.garvotia.data.gateway.database.EquipmentsDatabaseGateway;
import net.garvotia.data.gateway.database.MetaDatabaseGateway;
import net.garvotia.data.model.Equipment;
import net.garvotia.utils.CrashlyticsUtils;
import net.garvotia.utils.PermissionUtils;

public abstract class MapSectionController extends AbstractSectionController implements GoogleApiClient.ConnectionCallbacks,
		LocationListener, GoogleMap.OnMarkerDragListener, SectionPagerAdapter.OnFragmentsCreatedListener {

	/**
	 * Holds the equipment-and-bounds subscription so that onActivityDestroyed can cancel it.
	 */
	private final CompositeDisposable mDisposables = new CompositeDisposable();
	private GoogleApiClient mGoogleApiClient;
	private FusedLocationProviderApi mFusedLocationProviderApi;
	/**
	 * Becomes true only when centerCamera succeeds on a valid fix. After that, later fixes no
	 * longer move the camera.
	 */
	private boolean mFirstLocationReceived;
	/**
	 * One-shot latch that stops centerToMapBounds from recentring more than once.
	 */
	private boolean mDefaultMapCentered;
	private Equipment mMainEquipment;
	/**
	 * Null until loaded. While it is null, isValidLocation accepts any non-null fix.
	 */
	private LatLngBounds mMapBounds;
	private Location mLastLocation;
	private MapController mMapController;

	public MapSectionController(AppCompatActivity activity, int titleResId) {
		super(activity, titleResId);
	}

	@Override
	public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
		if (!checkActivity(activity)) {
			return;
		}
		super.onActivityCreated(activity, savedInstanceState);

		// The client is built here, so the start, stop and destroy callbacks rely on
		// onActivityCreated having run first for the same activity.
		mGoogleApiClient = new GoogleApiClient.Builder(getActivity()).addApi(LocationServices.API)
				.addConnectionCallbacks(this).build();

		mFusedLocationProviderApi = LocationServices.FusedLocationApi;
		mFirstLocationReceived = false;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		if (!checkActivity(activity)) {
			return;
		}
		super.onActivityStarted(activity);

		// Guards against starting a second connection when start is delivered while the client is
		// already connected or connecting.
		if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
			mGoogleApiClient.connect();
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		if (!checkActivity(activity)) {
			return;
		}

		// Updates are removed while the client is still connected, and only then is it
		// disconnected.
		if (mGoogleApiClient.isConnected()) {
			mFusedLocationProviderApi.removeLocationUpdates(mGoogleApiClient, this);
			mGoogleApiClient.disconnect();
		}
		super.onActivityStopped(activity);
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		if (!checkActivity(activity)) {
			return;
		}

		// A disposed CompositeDisposable also disposes anything added later, so no map data load
		// can complete after this point.
		mDisposables.dispose();
		mGoogleApiClient.unregisterConnectionCallbacks(this);
		super.onActivityDestroyed(activity);
	}

	private MapController getMapController() {
		return mMapController;
	}

	public void setMapController(MapController mapController) {
		mMapController = mapController;
		// The map argument is ignored. Readiness only triggers the data load.
		mMapController.getMapAsync(map -> MapSectionController.this.onMapReady());
	}

	private void onMapReady() {
		final MetaDatabaseGateway metaDb = new MetaDatabaseGateway();
		// Resolves the stored main equipment id, then loads that equipment as a stop.
		final Single<Equipment> single1 = metaDb.getMainEquipmentId().subscribeOn(Schedulers.io())
				.flatMap(mainEquipmentId -> {
					final EquipmentsDatabaseGateway stationsDb = new EquipmentsDatabaseGateway();
					return stationsDb.getById(mainEquipmentId, Equipment.Type.TYPE_STOP);
				});
		final Single<LatLngBounds> single2 = metaDb.getMapBounds().subscribeOn(Schedulers.io());

		// Zip emits only when both lookups succeed, pairing the equipment first and the bounds
		// second. A failure in either one goes to onError.
		Single.zip(single1, single2, Pair::new)
				.observeOn(AndroidSchedulers.mainThread())
				.doOnSubscribe(mDisposables::add)
				.subscribe(new DisposableSingleObserver<Pair<Equipment, LatLngBounds>>() {
					@Override
					public void onSuccess(Pair<Equipment, LatLngBounds> values) {
						// Both values are stored before the disposed check, so disposal only skips
						// the centring.
						mMainEquipment = values.first;
						mMapBounds = values.second;

						if (isDisposed()) {
							return;
						}

						// Tout est nickel on peut sortir.
						if (mDefaultMapCentered) {
							return;
						}

						// La carte n'a pas d'emplacement et il ne c'est rien passé.
						if (!mFirstLocationReceived || !isValidLocation(mLastLocation)) {
							centerToMapBounds();
						}
					}

					@Override
					public void onError(Throwable e) {
						Log.e(TAG, "defaultMapPosition " + e.getMessage(), e);
						CrashlyticsUtils.logException(e);
					}
				});
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, String[] permissions,
	                                       int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (PermissionUtils.checkLocationPermission(getActivity())) {
			// Permission is checked again inside the callback because the map may be delivered
			// later.
			mMapController.getMapAsync(map -> {
				if (PermissionUtils.checkLocationPermission(MapSectionController.this.getActivity())) {
					map.setMyLocationEnabled(true);
				}
			});

			// Permission was just confirmed, so this call will not trigger another permission
			// request.
			final Location lastLocation = this.getLastLocation();
			if (lastLocation != null) {
				mMapController.animateCamera(lastLocation);
			}
		}
	}

	@Override
	protected void onFabClick() {
		super.onFabClick();

		// Without permission it only asks. The camera is then moved in onRequestPermissionsResult
		// once permission is granted.
		if (!PermissionUtils.checkLocationPermission(getActivity())) {
			PermissionUtils.requestNeededPermissions(getActivity());
		} else {
			final Location lastLocation = this.getLastLocation();
			if (lastLocation != null) {
				mMapController.animateCamera(lastLocation);
			}
		}
	}

	@Override
	public void setFab(FloatingActionButton fab) {
		super.setFab(fab);

		if (fab != null) {
			fab.setImageResource(R.drawable.ic_action_locate_dark);
		}
	}

	@Override
	public void showFab() {
		if (!hasPlayServices()) {
			return;
		}
		super.showFab();
	}

	@Override
	public void hideFab() {
		if (!hasPlayServices()) {
			return;
		}
		super.hideFab();
	}

	private boolean hasPlayServices() {
		// Without a context, Play services are treated as unavailable and the button is left
		// alone.
		if (getContext() == null) {
			return false;
		}

		final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability
				.getInstance();
		int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(getContext());
		return (resultCode == ConnectionResult.SUCCESS);
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
	}

	@Override
	public void onMarkerDrag(Marker marker) {
	}

	@Override
	public void onLocationChanged(Location location) {
		// The fix is dropped entirely when there is no activity, so mLastLocation is not updated
		// either.
		if (getActivity() == null) {
			return;
		}

		mLastLocation = location;
		
		// Runs only until the first successful centring. Example: a null fix from onConnected
		// fails validation and falls back to the main equipment or bounds, unless that fallback
		// already succeeded.
		if (!mFirstLocationReceived) {
			if (isValidLocation(location)) {
				mFirstLocationReceived = mMapController.centerCamera(location);
			} else if (!mDefaultMapCentered) {
				centerToMapBounds();
			}
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		if (!PermissionUtils.checkLocationPermission(getActivity())) {
			return;
		}

		// Asks for updates about every 30 s, no faster than every 3 s, and only after at least 5 m
		// of movement.
		final LocationRequest request = LocationRequest.create()
				.setInterval(TimeUnit.SECONDS.toMillis(30))
				.setFastestInterval(TimeUnit.SECONDS.toMillis(3)).setSmallestDisplacement(5)
				.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

		// Removing first keeps a reconnect from registering this listener twice.
		mFusedLocationProviderApi.removeLocationUpdates(mGoogleApiClient, this);
		mFusedLocationProviderApi.requestLocationUpdates(mGoogleApiClient, request, this);

		final Location lastLocation = mFusedLocationProviderApi
				.getLastLocation(mGoogleApiClient);
		// The cached fix, possibly null, goes through the same path as a live update.
		onLocationChanged(lastLocation);
	}

	@Override
	public void onConnectionSuspended(int i) {
	}

	protected boolean isValidLocation(Location location) {
		if (location == null) {
			return false;
		}

		if (mMapBounds == null) {
			return true;
		}

		final LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
		return mMapBounds.contains(latLng);
	}

	private void centerToMapBounds() {
		// Once a default centring has succeeded, later calls return here without moving the map.
		if (mDefaultMapCentered) {
			return;
		}

		final MapController mapController = getMapController();
		if (mapController != null) {
			// The main equipment's position takes priority over the bounds.
			if (mMainEquipment != null) {
				mDefaultMapCentered = mapController.centerCamera(mMainEquipment.getPosition());
			} else if (mMapBounds != null) {
				mDefaultMapCentered = mapController.centerCamera(mMapBounds);
			}
			// Zoom is applied even when nothing was loaded or the centring failed. In that case
			// the latch stays false, so a later call retries.
			mapController.setZoom(15.0f);
		} else {
			Log.w(TAG, "mapController is null");
		}
	}

	/**
	 * Asks for permission and returns null when it is missing; otherwise prefers the fused
	 * provider's fix, when connected, over the last received one.
	 */
	private Location getLastLocation() {
		if (!PermissionUtils.checkLocationPermission(getActivity())) {
			PermissionUtils.requestNeededPermissions(getActivity());
			return null;
		} else {
			Location lastLocation = mGoogleApiClient.isConnected()
					? mFusedLocationProviderApi.getLastLocation(mGoogleApiClient) : null;
			if (lastLocation == null) {
				// The fallback is not validated, so it may be null or lie outside the bounds.
				lastLocation = mLastLocation;
			}
			return lastLocation;
		}
	}

	@Override
	public void onFragmentsCreated() {
		
	}

}
