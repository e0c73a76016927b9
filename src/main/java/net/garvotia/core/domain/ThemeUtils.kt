package net.garvotia.core.domain

import android.content.Context
import android.util.TypedValue

import net.garvotia.R

import timber.log.Timber

object ThemeUtils {

    /**
     * Applies the theme referenced by the runtimeTheme attribute of the
     * current theme, if that attribute is defined.
     */
    fun ensureRuntimeTheme(context: Context) {
        var value = TypedValue()
        context.theme.resolveAttribute(R.attr.runtimeTheme, value, true)
        val resId = value.resourceId
        // resourceId stays 0 when the attribute is missing or is not a reference, so the current
        // theme is kept.
        if (resId <= 0) {
            Timber.w("runtimeTheme not defined in the preview theme")
            return
        }
        context.setTheme(resId)
    }

}
