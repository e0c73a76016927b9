package net.garvotia.core.ui

import androidx.appcompat.app.AppCompatActivity
import net.garvotia.feedbacks.ui.FeedbackActivity

/**
 * Base of the app's activities.
 */
abstract class BaseActivity : AppCompatActivity() {

    /** Opens the feedback form, handing it this screen's intent. */
    fun startFeedback() {
        FeedbackActivity.start(this, null, intent)
    }
}
