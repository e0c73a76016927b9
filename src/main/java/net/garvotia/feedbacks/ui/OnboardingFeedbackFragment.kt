/*
 * Shows the second onboarding step as a static layout. It inflates with attachToRoot false because
 * the fragment manager attaches the view to the container itself.
 */
package net.garvotia.feedbacks.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import net.garvotia.R

class OnboardingFeedbackFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_feedback_onboarding, container, false)

}
