/*
 * A dialog for choosing how an itinerary request is optimized, shown as one radio group.
 * onViewCreated checks the button that matches the request's optimizeType. onPrimaryButtonClick
 * maps the checked button back to an OptimizeType, stores it on the request, and calls
 * applyAndDismiss.
 */
package net.garvotia.itineraries.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import androidx.annotation.StringRes
import net.garvotia.R
import net.garvotia.itineraries.data.model.ItineraryRequest
import net.garvotia.itineraries.data.model.OptimizeType

class ItineraryOptimizationDialogFragment : BaseItinerarySettingsDialogFragment() {

    private lateinit var optimizeMode: RadioGroup

    @StringRes
    override fun getTitleResId(): Int? {
        return R.string.ui_itineraries_optimizeType
    }

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup): View {
        return layoutInflater.inflate(R.layout.dialog_itinerary_optimization, container, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        with(view) {
            optimizeMode = findViewById(R.id.settingOptimize)
        }

        val optimizeType = itineraryRequest.optimizeType
        // Every branch checks a button, so the group is never left empty. QUICK and any value not
        // listed here select the Quick button.
        when (optimizeType) {
            OptimizeType.TRANSFERS -> optimizeMode.check(R.id.settingOptimizeTransfers)
            OptimizeType.WALK -> optimizeMode.check(R.id.settingOptimizeWalk)
            OptimizeType.WHEELCHAIR -> optimizeMode.check(R.id.settingOptimizeWheelchair)
            else -> optimizeMode.check(R.id.settingOptimizeQuick)
        }
    }

    override fun onPrimaryButtonClick() {
        // checkedRadioButtonId is -1 when nothing is checked, which falls to the throwing branch.
        // The preselection in onViewCreated keeps one button checked.
        val optimizeType = when (optimizeMode.checkedRadioButtonId) {
            R.id.settingOptimizeQuick -> OptimizeType.QUICK
            R.id.settingOptimizeTransfers -> OptimizeType.TRANSFERS
            R.id.settingOptimizeWalk -> OptimizeType.WALK
            R.id.settingOptimizeWheelchair -> OptimizeType.WHEELCHAIR
            else -> throw IllegalStateException()
        }

        // The request is changed only after the mapping succeeds, so a throw leaves optimizeType
        // untouched.
        itineraryRequest.optimizeType = optimizeType
        applyAndDismiss()
    }

    companion object {
        /**
         * Passes this class to the shared factory in the base class.
         */
        fun create(itineraryRequest: ItineraryRequest) =
            BaseItinerarySettingsDialogFragment.create(itineraryRequest, ItineraryOptimizationDialogFragment::class.java)
    }
}
