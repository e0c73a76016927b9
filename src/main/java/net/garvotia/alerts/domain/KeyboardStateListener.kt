/*
 * Infers whether the soft keyboard opened or closed from how far a view's bottom edge moves
 * between layouts. The listener is notified only when that inferred state flips.
 */
package net.garvotia.alerts.domain

import android.content.res.Resources
import android.view.View

class KeyboardStateListener(
    private val listener: KeyboardStateChangedListener
) : View.OnLayoutChangeListener {

    private var isKeyboardShown = false

    interface KeyboardStateChangedListener {
        fun onKeyboardOpen()
        fun onKeyboardClose()
    }

    override fun onLayoutChange(
        v: View,
        left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Positive when the bottom moved up (the view got shorter), in dp from system density. For
        // example, a 300 px drop at density 2.5 gives 120 dp, which counts as shown.
        val heightDiffDp = ((oldBottom - bottom) / Resources.getSystem().displayMetrics.density).toInt()
        val wasShown = isKeyboardShown
        // A shrink over 48 dp counts as shown, a growth over 48 dp as hidden; anything smaller keeps the state.
        isKeyboardShown = when {
            heightDiffDp > 48 -> true
            heightDiffDp < -48 -> false
            else -> isKeyboardShown
        }
        // Repeated layouts in the same state fire no callback.
        if (wasShown && !isKeyboardShown) {
            listener.onKeyboardClose()
        } else if (!wasShown && isKeyboardShown) {
            listener.onKeyboardOpen()
        }
    }

}
