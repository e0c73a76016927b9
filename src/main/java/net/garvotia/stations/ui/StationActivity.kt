/*
 * Runs the station screen for the Equipment passed in the intent, and finishes at once when the
 * extra is missing. onPostCreate sets the equipment's marker and adds StationFragment to the
 * bottom sheet unless it is already there. The fragment calls back with stop clusters, which
 * replace the previous cluster markers, and with taps that centre the map on a cluster. Up
 * navigation leads to MainActivity.
 */
package net.garvotia.stations.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import net.garvotia.R
import net.garvotia.core.domain.MapUtils
import net.garvotia.core.ui.MapViewBaseActivity
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.home.ui.MainActivity
import net.garvotia.stations.data.model.StopCluster

/**
 * The station screen: the stop area on the map and, in the bottom sheet, StationFragment with its
 * lines and next departures; the fragment's stop clusters are shown as markers.
 */
class StationActivity : MapViewBaseActivity(), StationFragment.Callback {

    /**
     * Stays uninitialized when the intent lacks the extra; onPostCreate checks for that.
     */
    private lateinit var equipment: Equipment
    /**
     * Markers are kept so that the next onClustersReady can remove them.
     */
    private val clusterMarkers = mutableListOf<Marker>()

    companion object {
        private const val EXTRA_EQUIPMENT = "StationActivity.EXTRA_EQUIPMENT"

        @JvmStatic
        fun create(context: Context, equipment: Equipment): Intent =
            Intent(context, StationActivity::class.java).apply {
                putExtra(EXTRA_EQUIPMENT, equipment)
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Finishing alone does not stop onPostCreate from running, hence the early return here and
        // the check there.
        val equipment: Equipment = intent?.getParcelableExtra(EXTRA_EQUIPMENT) ?: run {
            finish()
            return
        }
        this.equipment = equipment
        title = equipment.name
        hideProgressBar()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (!::equipment.isInitialized) return

        val color = ContextCompat.getColor(this, equipment.type.colorRes)
        MapUtils.createEquipmentMarker(this, color)
            .let { MarkerOptions().icon(it).position(equipment.position) }
            .also { setMarker(it) }

        val tag = "StationFragment"
        // After recreation the fragment manager restores the fragment, and the tag lookup keeps a
        // second copy from being added.
        if (supportFragmentManager.findFragmentByTag(tag) == null) {
            supportFragmentManager
                .beginTransaction()
                .add(R.id.bottomSheet, StationFragment.create(equipment), tag)
                .commit()
        }
    }

    override fun onClustersReady(clusters: List<StopCluster>) {
        // Old markers are removed first, so repeated calls do not stack markers.
        clusterMarkers.forEach { it.remove() }
        clusterMarkers.clear()
        clusters.forEach { cluster ->
            val color = cluster.stops.firstOrNull()?.backColor ?: ContextCompat.getColor(this, equipment.type.colorRes)
            // Only markers the controller actually returns are kept for later removal.
            mapController.addMarker(
                MarkerOptions()
                    .position(cluster.position)
                    .title(cluster.name)
                    .icon(MapUtils.createMarker(this, color))
            )?.let { clusterMarkers.add(it) }
        }
    }

    override fun onClusterTap(cluster: StopCluster) {
        centerTo(cluster.position)
    }

    override fun getParentActivityIntent(): Intent {
        return Intent(this, MainActivity::class.java)
    }
}
