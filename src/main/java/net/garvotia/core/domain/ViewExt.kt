/*
 * Delays an action until a pre-draw pass in which a caller-given check says the view is measured.
 */
package net.garvotia.core.domain

import android.view.View
import androidx.core.view.OneShotPreDrawListener

/**
 * Runs [action] just before the first draw in which [isMeasured] holds, so measured sizes are
 * known; a pass in which it doesn't hold (the view has no size yet) is skipped and the next one
 * awaited.
 */
fun View.doOnPreDrawWhenMeasured(isMeasured: () -> Boolean, action: () -> Unit) {
    OneShotPreDrawListener.add(this) {
        // Each listener removes itself after one pass, so a failed check registers a new one for
        // the next pass.
        if (isMeasured()) action() else doOnPreDrawWhenMeasured(isMeasured, action)
    }
}
