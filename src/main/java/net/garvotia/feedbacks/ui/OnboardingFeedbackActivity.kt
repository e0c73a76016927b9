/*
 * Runs a two-step onboarding flow inside one content frame. First a version-feedback fragment is
 * shown. It reports through callbacks whether an update is available, and the activity then
 * reconfigures its toolbar button and swaps in the general feedback fragment. Fragment tags let
 * onCreate tell which step is already showing after recreation.
 */
package net.garvotia.feedbacks.ui

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView

import net.garvotia.R
import net.garvotia.core.ui.BaseActivity

class OnboardingFeedbackActivity : BaseActivity(), VersionOnboardingFeedbackFragment.Callback {

    companion object

    private lateinit var actionToolbar: View
    private lateinit var nextButton: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback_onboarding)

        nextButton = findViewById(R.id.actionNext) as TextView
        actionToolbar = findViewById(R.id.actionToolbar)

        nextButton.setOnClickListener { finish() }

        // The first step is added only on a fresh start, when neither tagged fragment exists.
        // After recreation the fragment manager restores whichever step was showing, so the
        // toolbar is made visible again only when the second step is restored.
        if (supportFragmentManager.findFragmentByTag("VersionFeedbackOnboardingFragment") == null
            && supportFragmentManager.findFragmentByTag("FeedbackOnboardingFragment") == null
        ) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.contentFrame, VersionOnboardingFeedbackFragment(), "VersionFeedbackOnboardingFragment")
                .commit()
        } else if (supportFragmentManager.findFragmentByTag("FeedbackOnboardingFragment") != null) {
            actionToolbar.visibility = View.VISIBLE
        }

        // The result is OK however the user leaves the screen.
        setResult(Activity.RESULT_OK)
    }

    override fun onUpdateAvailable() {
        actionToolbar.visibility = View.VISIBLE
        nextButton.setText(R.string.ui_feedback_continue)
        // Continue leads to the same second step as the no-update path, with the slide animation.
        nextButton.setOnClickListener { onNoUpdateAvailable(true) }
    }

    override fun onNoUpdateAvailable(animate: Boolean) {
        actionToolbar.visibility = View.VISIBLE
        nextButton.setText(R.string.ui_onboarding_traffic_live_action)
        nextButton.setOnClickListener { finish() }

        val transaction = supportFragmentManager.beginTransaction()
        if (animate) {
            transaction.setCustomAnimations(
                R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_left_enter,
                R.anim.fragment_slide_right_enter,
                R.anim.fragment_slide_right_exit
            )
        }
        // Without a back-stack entry, Back does not return to the version step.
        transaction.replace(R.id.contentFrame, OnboardingFeedbackFragment(), "FeedbackOnboardingFragment").commit()
    }

}
