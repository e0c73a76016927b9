/*
 * A FrameLayout that applies the same insets handling: every child is sent the incoming insets
 * directly, and adding a child requests a new insets pass.
 */
package kit.mapp.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.FrameLayout

/**
 * `FrameLayout` subclass properly responding to insets changes.
 */
class WindowInsetsFrameLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
  init {
    setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
      override fun onChildViewAdded(parent: View?, child: View?) {
        // Without this request, a child added after the last insets pass would get no insets until
        // something else triggered a new pass.
        requestApplyInsets()
      }

      override fun onChildViewRemoved(parent: View?, child: View?) = Unit
    })
  }

  override fun dispatchApplyWindowInsets(insets: WindowInsets?): WindowInsets {
    for (index in 0 until childCount) {
      getChildAt(index).dispatchApplyWindowInsets(insets)
    }
    return super.dispatchApplyWindowInsets(insets)
  }
}
