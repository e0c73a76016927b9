/*
 * Holds the parameters of an itinerary search and carries them between Android components as a
 * Parcelable: endpoints, time, enabled transit modes, optimization type, routes to exclude and the
 * arrive-by, last-trip and now flags. isReady lets a search start only once both endpoints are
 * ready. The parcel format is a fixed sequence shared by writeToParcel and CREATOR.
 */
package net.garvotia.itineraries.data.model

import android.os.Parcel
import android.os.Parcelable

import java.util.Date
import kotlinx.parcelize.parcelableCreator

import net.garvotia.core.data.model.LatLngExt
import net.garvotia.routes.data.model.Route

data class ItineraryRequest(
    var from: LatLngExt = LatLngExt(),
    var to: LatLngExt = LatLngExt(),
    var time: Date = Date(),
    var transitModes: TransitModes = TransitModes(),
    var optimizeType: OptimizeType = OptimizeType.QUICK,
    var bannedRoutes: MutableSet<Route> = mutableSetOf(),
    var isArriveBy: Boolean = false,
    var isLastTrip: Boolean = false,
    var isNow: Boolean = true
) : Parcelable {

    fun setTransitModeEnabled(transitMode: TransitMode, enable: Boolean) {
        if (enable) {
            transitModes.enable(transitMode)
        } else {
            transitModes.disable(transitMode)
        }
    }

    /**
     * True only when both from and to report isReadyForSearch.
     */
    val isReady: Boolean
        get() = from.isReadyForSearch() && to.isReadyForSearch()

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Nested objects are written with their own writeToParcel, not writeParcelable, so no
        // class name comes before them and the reader must call the matching creators in this
        // exact order.
        from.writeToParcel(dest, flags)
        to.writeToParcel(dest, flags)
        dest.writeSerializable(time)
        transitModes.writeToParcel(dest, flags)
        dest.writeString(optimizeType.name)

        // The set is prefixed with its length so the reader knows how many Route records follow,
        // and an empty set writes just 0.
        dest.writeInt(bannedRoutes.size)
        for (route in bannedRoutes) {
            route.writeToParcel(dest, flags)
        }

        dest.writeInt(if (isArriveBy) 1 else 0)
        dest.writeInt(if (isLastTrip) 1 else 0)
        dest.writeInt(if (isNow) 1 else 0)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ItineraryRequest> =
            object : Parcelable.Creator<ItineraryRequest> {
                override fun createFromParcel(source: Parcel): ItineraryRequest {
                    val from = LatLngExt.CREATOR.createFromParcel(source)
                    val to = LatLngExt.CREATOR.createFromParcel(source)
                    // The cast expects a Date here, and a null or another serialized type throws.
                    val date = source.readSerializable() as Date
                    val transitModes = parcelableCreator<TransitModes>().createFromParcel(source)
                    // The enum is restored by name: a null string fails the !! and an unknown name
                    // makes valueOf throw IllegalArgumentException.
                    val optimizeType = OptimizeType.valueOf(source.readString()!!)

                    val bannedRoutesSize = source.readInt()
                    val bannedRoutes = mutableSetOf<Route>()
                    for (i in 0 until bannedRoutesSize) {
                        bannedRoutes.add(Route.CREATOR.createFromParcel(source))
                    }

                    val isArriveBy = source.readInt() != 0
                    val isLastTrip = source.readInt() != 0
                    val isNow = source.readInt() != 0

                    return ItineraryRequest(
                        from, to,
                        date,
                        transitModes,
                        optimizeType,
                        bannedRoutes,
                        isArriveBy,
                        isLastTrip,
                        isNow
                    )
                }

                override fun newArray(size: Int): Array<ItineraryRequest?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
