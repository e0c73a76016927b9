package net.garvotia.triptracker.ui

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButtonToggleGroup
import net.garvotia.R
import net.garvotia.alerts.data.model.Alert
import net.garvotia.triptracker.system.TripTrackerService

/**
 * Opened from the trip tracker notification's crowd action: the chosen crowd level is sent to
 * TripTrackerService, then the screen closes.
 */
class TripTrackerTagActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.card_trip_crowd)
        setTitle(R.string.ui_traffic_tag_crowd_title)

        // The listener runs on uncheck as well as check. Reading checkedButtonId, not the
        // callback's arguments, gives the group's state after the change, and the first change
        // sends a tag and closes the screen.
        findViewById<MaterialButtonToggleGroup>(R.id.tripTrackerCrowd).addOnButtonCheckedListener { group, _, _ ->
            val crowdTag = when (group.checkedButtonId) {
                R.id.tripTracker_crowd_heavy -> Alert.Tag.CROWD_HEAVY
                R.id.tripTracker_crowd_low -> Alert.Tag.CROWD_LOW
                R.id.tripTracker_crowd_minor -> Alert.Tag.CROWD_MINOR
                // When no button is left checked, a null tag is sent. Any id not listed throws, so
                // a button added to the card's layout must also be mapped here.
                View.NO_ID -> null
                else -> throw IllegalStateException()
            }
            startService(TripTrackerService.setTag(this, crowdTag))
            finish()
        }
    }
}
