/*
 * Wraps Android's Geocoder in RxJava types so each lookup runs only when subscribed. One lookup
 * turns a position into up to ten addresses, and the other turns text into the position of its
 * first match. Geocoder I/O failures surface as stream errors.
 */
package net.garvotia.controller;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;

import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.functions.Function;

import java.util.List;
import java.util.concurrent.Callable;

public class PlacesGeocodingController {

    /**
     * This single instance serves both lookups. It is built from the application context so the
     * controller does not hold a reference to the passed Context itself.
     */
    private final Geocoder mGeocoder;

    public PlacesGeocodingController(final Context context) {
        mGeocoder = new Geocoder(context.getApplicationContext());
    }

    /**
     * Retourne la liste des {@link Address} de la position indiquée.
     *
     * @param latLng {@link LatLng}.
     * @return liste des {@link Address}.
     */
    public Single<List<Address>> getAddresses(final LatLng latLng) {
        return Single.fromCallable(new Callable<List<Address>>() {
            @Override
            public List<Address> call() throws Exception {
                // The result is capped at ten addresses, and an IOException from the Geocoder
                // becomes the Single's error.
                return mGeocoder.getFromLocation(latLng.latitude, latLng.longitude, 10);
            }
        });
    }

    /**
     * Retourne la {@link LatLng} correspondant au texte.
     *
     * @param text le texte à géocoder.
     * @return la {@link LatLng}.
     */
    public Maybe<LatLng> getLocation(final String text) {
        return Single.fromCallable(new Callable<List<Address>>() {
            @Override
            public List<Address> call() throws Exception {
                // Only one candidate is requested, since only the first is used.
                return mGeocoder.getFromLocationName(text, 1);
            }
        })
                .flattenAsObservable(new Function<List<Address>, Iterable<Address>>() {
                    @Override
                    public Iterable<Address> apply(List<Address> addresses) throws Exception {
                        // flattenAsObservable with firstElement makes an empty list complete the
                        // Maybe with no value rather than emit an error.
                        return addresses;
                    }
                })
                .firstElement()
                .map(new Function<Address, LatLng>() {
                    @Override
                    public LatLng apply(Address address) throws Exception {
                        // Only latitude and longitude are kept; the rest of the Address is
                        // dropped.
                        return new LatLng(address.getLatitude(), address.getLongitude());
                    }
                });
    }

}
