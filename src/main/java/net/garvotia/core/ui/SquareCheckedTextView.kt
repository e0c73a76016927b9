/*
 * A compound button forced to be square, with both sides equal to its measured height.
 */
package net.garvotia.core.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.CompoundButton

class SquareCheckedTextView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null): CompoundButton(context, attributeSet) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Both sides are measured against the height constraint, then set to the resulting height.
        super.onMeasure(heightMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(measuredHeight, measuredHeight)
    }
}
