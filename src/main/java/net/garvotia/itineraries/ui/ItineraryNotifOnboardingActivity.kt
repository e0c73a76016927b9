package net.garvotia.itineraries.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import net.garvotia.R
import net.garvotia.core.ui.BaseActivity

/**
 * Shown once, after the first itinerary reminder is set: tells that the reminder comes as a
 * notification.
 */
class ItineraryNotifOnboardingActivity : BaseActivity() {

    companion object {
        private const val EXTRA_REMINDER_TIME = "ItineraryNotifOnboardingActivity.REMINDER_TIME"

        fun create(context: Context, reminderTime: String?): Intent {
            return Intent(context, ItineraryNotifOnboardingActivity::class.java)
                .putExtra(EXTRA_REMINDER_TIME, reminderTime)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_itinerary_notif_onboarding)

        findViewById<TextView>(R.id.onboardingMessage).text =
            getString(R.string.ui_itineraries_notifOnboarding_message, intent.getStringExtra(EXTRA_REMINDER_TIME))
        findViewById<TextView>(R.id.onboardingAction).setOnClickListener { finish() }
    }
}
