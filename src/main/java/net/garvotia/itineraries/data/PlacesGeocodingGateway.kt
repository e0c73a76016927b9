/*
 * Converts between coordinates and addresses with the platform Geocoder.
 */
package net.garvotia.itineraries.data

import android.content.Context
import android.location.Address
import android.location.Geocoder
import com.google.android.gms.maps.model.LatLng

class PlacesGeocodingGateway(context: Context) {

    private val geocoder = Geocoder(context.applicationContext)

    fun getAddresses(location: LatLng): List<Address> {
        // Asks for up to 10 matches; a null result becomes an empty list.
        return geocoder.getFromLocation(location.latitude, location.longitude, 10)
            .orEmpty()
    }

    fun getLocation(placeLabel: String?): LatLng? {
        // A null label skips the lookup and yields null; otherwise only the first match counts.
        val result = placeLabel
            ?.let { geocoder.getFromLocationName(it, 1) }

        return result?.firstOrNull()?.let { LatLng(it.latitude, it.longitude) }
    }

}
