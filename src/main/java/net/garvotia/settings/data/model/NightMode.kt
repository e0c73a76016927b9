/*
 * Lists the theme choices and turns a stored preference string into one, falling back to a default
 * that depends on the Android version.
 */
package net.garvotia.settings.data.model

import android.content.Context
import android.os.Build
import net.garvotia.R

enum class NightMode {
    LIGHT,
    DARK,
    AUTOMATIC,
    SYSTEM_DEFAULT;

    companion object {
        /**
         * This is evaluated on each access: Android 10 (Q) and newer get SYSTEM_DEFAULT, and older
         * versions get AUTOMATIC.
         */
        val DEFAULT_VALUE: NightMode
            get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                SYSTEM_DEFAULT
            else
                AUTOMATIC

        /**
         * Get a [NightMode] from a value
         */
        @JvmStatic
        fun parse(context: Context, value: String): NightMode {
            // Only the light and dark resource strings are recognised. Any other value gives
            // DEFAULT_VALUE.
            var mode = DEFAULT_VALUE
            if (value == context.getString(R.string.settings_theme_light)) {
                mode = LIGHT
            } else if (value == context.getString(R.string.settings_theme_dark)) {
                mode = DARK
            }
            return mode
        }
    }
}
