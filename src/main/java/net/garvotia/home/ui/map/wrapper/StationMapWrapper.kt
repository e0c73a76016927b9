/*
 * Shows equipment items on a Google map, first with one shared stop-coloured icon and then, for
 * stop-type items, with a richer marker built by StopMarkerCache. The overrides give the base
 * MapWrapper positions, ids, zoom thresholds and marker options, and StationAddMarkerTask gets the
 * same cache. When the cache reports a finished marker, the listener swaps in the detailed marker
 * and its optional circle.
 */
package net.garvotia.home.ui.map.wrapper

import android.content.Context
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.MarkerOptions
import net.garvotia.R
import net.garvotia.core.domain.MapUtils
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.home.domain.task.AddMarkerResult
import net.garvotia.home.domain.task.AddMarkerTask
import net.garvotia.home.ui.map.builder.StopMarkerBuilder
import net.garvotia.home.ui.map.cache.MarkerCache
import net.garvotia.home.ui.map.cache.StopMarkerCache
import net.garvotia.home.ui.map.task.StationAddMarkerTask

class StationMapWrapper(
    context: Context,
    map: GoogleMap,
) : MapWrapper<Equipment>(map) {

    private val stopMarkerCache: StopMarkerCache<Equipment>
    private val color: Int
    private val markerIcon: BitmapDescriptor

    init {
        val builder = StopMarkerBuilder<Equipment>(context)
        stopMarkerCache = StopMarkerCache(builder)

        // Runs when the cache delivers a built marker. Null items and non-stop items are ignored.
        // Visibility, zoom and detail state are checked again at delivery, because the map may
        // have changed since the build was requested.
        stopMarkerCache.setOnMarkerReadyListener(object : MarkerCache.OnMarkerReadyListener<Equipment> {
            override fun onMarkerReady(result: AddMarkerResult<Equipment>) {
                val item = result.item
                if (item?.type != Equipment.Type.TYPE_STOP) return

                val itemZoom = getItemZoom(item)
                val isZoomedEnough = getMapZoom() >= itemZoom
                val isDetailed = isDetailed(item.id)

                // The existing marker is removed first so that each item keeps one marker.
                // setDetailed then stops a later delivery for the same id from adding the marker
                // again.
                if (isInVisibleRegion(item) && isZoomedEnough && !isDetailed) {
                    // Supprimer le marker existant
                    removeMarker(item)
                    // Ajouter le marker personnalisé
                    val marker = map.addMarker(result.markerOptions!!)!!
                    registerMarker(marker, item)
                    // Optionnellement, ajouter un cercle
                    result.circleOptions?.let {
                        val circle = map.addCircle(it)
                        registerCircle(circle, item)
                    }
                    // Marquer comme détaillé
                    setDetailed(item.id, true)
                }
                // Sinon : rien, le marker simple reste
            }
        })

        color = ContextCompat.getColor(context, R.color.stop)
        markerIcon = MapUtils.createMainMarker(context, color)
    }

    override fun getMarkerIcon(item: Equipment): BitmapDescriptor = markerIcon

    /**
     * Heavier items appear at lower zoom: weight 0 needs zoom 16.5, weight 1 needs 14 and weight 2
     * needs 11.5. A null weight throws.
     */
    override fun getItemZoom(item: Equipment): Float = 16.5f - (item.weight!! * 2.5f)

    /**
     * Also cancels pending marker builds in stopMarkerCache.
     */
    override fun removeMarkers() {
        super.removeMarkers()
        stopMarkerCache.cancel()
    }

    override fun getId(item: Equipment): Long = item.id

    override fun getLatitude(item: Equipment): Double = item.latitude
    override fun getLongitude(item: Equipment): Double = item.longitude
    /**
     * Returns null when the item has no radius. The AND keeps the RGB bits and caps the alpha: an
     * opaque colour gets alpha 0x60 for the stroke and 0x30 for the fill.
     */
    override fun getCircle(item: Equipment): CircleOptions? =
        item.position.let { position ->
            item.radius?.let { radius ->
                CircleOptions()
                    .center(position)
                    .radius(radius.toDouble())
                    .strokeWidth(2f)
                    .strokeColor(color.and(0x60FFFFFF))
                    .fillColor(color.and(0x30FFFFFF))
            }
        }

    /**
     * Reuses the item's built marker from the cache, creating it if it is missing, and anchors the
     * marker at that marker's own alignment.
     */
    override fun getDetailedMarker(item: Equipment): MarkerOptions {
        val marker = stopMarkerCache.getOrCreate(item)
        return MarkerOptions().position(item.position)
            .icon(marker.bitmapDescriptor)
            .anchor(marker.alignmentX, marker.alignmentY)
    }

    override fun getMarker(item: Equipment): MarkerOptions {
        return MarkerOptions()
            .position(item.position)
            .icon(markerIcon)
            .anchor(0.5f, 0.5f)
    }

    override fun createAddMakerTask(
        map: GoogleMap,
        items: List<Equipment>,
        value: Boolean
    ): AddMarkerTask<Equipment> = StationAddMarkerTask(map, this, stopMarkerCache, items)
}
