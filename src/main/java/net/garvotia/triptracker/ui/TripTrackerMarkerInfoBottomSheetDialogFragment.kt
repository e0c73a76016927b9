/*
 * Fills a bottom sheet from three values that create packs into the arguments Bundle: the packet's
 * tag byte, its time in milliseconds, and whether the packet belongs to the current session.
 * onCreateView only inflates the layout. onViewCreated reads the three values back and sets the
 * title and the text. An instance made without create has no arguments, so requireArguments throws
 * when the view is built.
 */
package net.garvotia.triptracker.ui

import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import net.garvotia.R
import net.garvotia.alerts.data.model.Alert
import net.garvotia.triptracker.data.model.TripTrackerPacket
import java.util.Date

/**
 * Shown when a tracked vehicle's marker is tapped on the stop screen's map: the crowd reported on
 * board and the time of the last position, and whether it is the user's own trip.
 */
class TripTrackerMarkerInfoBottomSheetDialogFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_trip_tracker_marker_info, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        // A byte that matches no tag gives null here, and the text then uses the no-tag string
        // instead of a tag title.
        val tag = Alert.Tag.fromId(args.getByte(TAG))
        val date = Date(args.getLong(DATE))
        val isOwn = args.getBoolean(IS_OWN)

        view.findViewById<TextView>(R.id.tripTrackerMarkerTitle).setText(
            if (isOwn) R.string.ui_tripTracker_marker_own else R.string.ui_tripTracker_marker_other
        )
        // getTimeFormat follows the device's 12- or 24-hour setting, so only the time of day of
        // the last position is shown.
        view.findViewById<TextView>(R.id.tripTrackerMarkerText).text = getString(
            R.string.ui_tripTracker_marker_text,
            tag?.let { getString(it.titleResId) } ?: getString(R.string.ui_tripTracker_marker_noTag),
            DateFormat.getTimeFormat(requireContext()).format(date)
        )
    }

    companion object {
        private const val TAG = "TripTrackerMarkerInfoBottomSheetDialogFragment.TAG"
        private const val DATE = "TripTrackerMarkerInfoBottomSheetDialogFragment.DATE"
        private const val IS_OWN = "TripTrackerMarkerInfoBottomSheetDialogFragment.IS_OWN"

        fun create(packet: TripTrackerPacket.LocationOut, currentSessionId: Int?) =
            TripTrackerMarkerInfoBottomSheetDialogFragment().apply {
                arguments = Bundle().apply {
                    putByte(TAG, packet.tag)
                    putLong(DATE, packet.date.time)
                    // This is an equality check by value, so a null currentSessionId can only
                    // match a null id.
                    putBoolean(IS_OWN, packet.id == currentSessionId)
                }
            }
    }
}
