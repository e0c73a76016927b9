/*
 * Builds a plain alert dialog with a title, a message and an OK button. The button's null listener
 * leaves only the default dismissal, and the fragment keeps no state and reads no arguments.
 */
package net.garvotia.triptracker.ui

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import net.garvotia.R

/**
 * Shown once by TripTrackerActivity: explains what the trip tracker shares and shows.
 */
class TripTrackerOnboardingDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.ui_tripTracker_onboarding_title)
            .setMessage(R.string.ui_tripTracker_onboarding_text)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }
}
