/*
 * A dialog for choosing which transit modes an itinerary request may use, shown as three
 * checkboxes. onViewCreated binds the boxes and sets them from the request's current transitModes.
 * onPrimaryButtonClick writes the box states back into the same itineraryRequest object that the
 * base class supplies, then calls applyAndDismiss. The first box drives three modes at once.
 */
package net.garvotia.itineraries.ui.settings

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.annotation.StringRes
import net.garvotia.R
import net.garvotia.itineraries.data.model.ItineraryRequest
import net.garvotia.itineraries.data.model.TransitMode

class ItineraryModeDialogFragment : BaseItinerarySettingsDialogFragment() {

    /**
     * Bound in onViewCreated. Reading them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var transportModeCommon: CheckBox
    private lateinit var transportModeTrain: CheckBox
    private lateinit var transportModeBike: CheckBox

    @StringRes
    override fun getTitleResId(): Int? {
        return R.string.ui_itineraries_transportMode
    }

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup): View {
        // With attachToRoot set to true, inflate adds the layout to container and returns
        // container itself, not the layout's root.
        return layoutInflater.inflate(R.layout.dialog_itinerary_transit, container, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        with(view) {
            transportModeCommon = findViewById(R.id.settingTransportCommon)
            transportModeTrain = findViewById(R.id.settingTransportTrain)
            transportModeBike = findViewById(R.id.settingTransportBike)
        }

        // Each box reflects the request as it was when the dialog opened, so edits reach the
        // request only through the primary button.
        transportModeCommon.isChecked = itineraryRequest.transitModes.isBusAndTram()
        transportModeTrain.isChecked = itineraryRequest.transitModes.isRail()
        transportModeBike.isChecked = itineraryRequest.transitModes.isBike()
    }

    override fun onPrimaryButtonClick() {
        // One box sets BUS, TRAM and FERRY together. For example, if only Train is checked, RAIL
        // is enabled, BUS, TRAM, FERRY and BICYCLE_RENT are disabled, and TRANSIT is disabled.
        itineraryRequest.setTransitModeEnabled(TransitMode.BUS, transportModeCommon.isChecked)
        itineraryRequest.setTransitModeEnabled(TransitMode.TRAM, transportModeCommon.isChecked)
        itineraryRequest.setTransitModeEnabled(TransitMode.FERRY, transportModeCommon.isChecked)
        itineraryRequest.setTransitModeEnabled(TransitMode.RAIL, transportModeTrain.isChecked)
        itineraryRequest.setTransitModeEnabled(TransitMode.BICYCLE_RENT, transportModeBike.isChecked)

        // Plain transit is only used when no specific mode is selected
        itineraryRequest.setTransitModeEnabled(
            TransitMode.TRANSIT,
            !transportModeCommon.isChecked && !transportModeTrain.isChecked && !transportModeBike.isChecked
        )

        // Called only after every mode, including the TRANSIT fallback, has been written.
        applyAndDismiss()
    }

    companion object {

        /**
         * Delegates to the base class, so callers can read the result through this class name.
         */
        fun getItineraryRequest(intent: Intent): ItineraryRequest =
            BaseItinerarySettingsDialogFragment.getItineraryRequest(intent)

        /**
         * Passes this class to the shared factory so that this dialog type is built around the
         * given request.
         */
        fun create(itineraryRequest: ItineraryRequest) =
            BaseItinerarySettingsDialogFragment.create(itineraryRequest, ItineraryModeDialogFragment::class.java)
    }
}
