/*
 * A bottom sheet behavior whose touch handling can be switched off: while isEnabled is false it
 * neither intercepts nor handles touch events, so the user can't drag the sheet.
 */
package kit.mapp.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior

class DeactivableBottomSheetBehavior<V : View>(context: Context, attrs: AttributeSet?) :
    BottomSheetBehavior<V>(context, attrs) {

    /**
     * Read on every touch event; the && short-circuits, so super isn't called while false.
     */
    var isEnabled = true

    override fun onInterceptTouchEvent(
        parent: CoordinatorLayout, child: V, event: MotionEvent
    ): Boolean = isEnabled && super.onInterceptTouchEvent(parent, child, event)

    override fun onTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent): Boolean =
        isEnabled && super.onTouchEvent(parent, child, event)
}
