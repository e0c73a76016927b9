package net.garvotia.core.ui

import android.graphics.Color
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.color.MaterialColors
import net.garvotia.feedbacks.ui.FeedbackActivity
import net.garvotia.settings.data.model.NightMode
import net.garvotia.settings.domain.NightModeHelper

/**
 * Base of the app's activities.
 */
abstract class BaseActivity : AppCompatActivity() {

    /** Opens the feedback form, handing it this screen's intent. */
    fun startFeedback() {
        FeedbackActivity.start(this, null, intent)
    }

    /**
     * Applies the night mode preference value, to every activity when global, else to this one.
     */
    fun updateNightMode(global: Boolean, value: String) {
        val mode = when (NightMode.parse(this, value)) {
            NightMode.LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
            NightMode.DARK -> AppCompatDelegate.MODE_NIGHT_YES
            NightMode.AUTOMATIC ->
                if (NightModeHelper().isNight(this)) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
            NightMode.SYSTEM_DEFAULT -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        if (global) {
            AppCompatDelegate.setDefaultNightMode(mode)
        } else {
            delegate.localNightMode = mode
        }
    }

    /** Gives the status bar the colour of the contextual action bar while it is shown. */
    fun onEnterActionMode() {
        window.statusBarColor = MaterialColors.getColor(this, com.google.android.material.R.attr.colorSurfaceContainer, Color.BLACK)
    }

    /** Gives the status bar back its theme colour. */
    fun onExitActionMode() {
        window.statusBarColor = MaterialColors.getColor(this, android.R.attr.statusBarColor, Color.BLACK)
    }
}
