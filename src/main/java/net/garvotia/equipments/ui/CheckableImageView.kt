/*
 * An image view that implements Checkable with a private flag. Changing the flag rebuilds the
 * drawable state, which adds state_checked while checked, so state-list drawables can show a
 * checked look. The view then redraws itself.
 */
package net.garvotia.equipments.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable

import androidx.appcompat.widget.AppCompatImageView

class CheckableImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs), Checkable {
    private var checked: Boolean = false

    override fun isChecked(): Boolean {
        return checked
    }

    override fun setChecked(checked: Boolean) {
        // Skips the refresh when the value is unchanged, avoiding a needless drawable state
        // rebuild.
        if (checked != this.checked) {
            this.checked = checked
            refreshDrawableState()
        }
    }

    override fun toggle() {
        isChecked = !checked
    }

    public override fun onCreateDrawableState(i: Int): IntArray {
        // Reserves one extra slot so state_checked can be merged into the returned array without
        // running past its end.
        val drawableState = super.onCreateDrawableState(i + 1)
        if (isChecked) {
            View.mergeDrawableStates(drawableState, CheckableImageView.CHECKED_STATE_SET)
        }
        return drawableState
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        invalidate()
    }

    companion object {

        private val CHECKED_STATE_SET = intArrayOf(android.R.attr.state_checked)
    }
}
