/*
 * A ConstraintLayout that gives every child the same window insets, instead of stopping once one
 * child consumes them. Each added child triggers `requestApplyInsets`, so views added later still
 * receive insets. The loop passes the incoming insets to each child in order, then the normal
 * dispatch runs and its result is returned.
 */
package kit.mapp.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * ConstraintLayout subclass properly responding to insets changes.
 */
class WindowInsetsConstraintLayout
@JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0,
) : ConstraintLayout(context, attrs, defStyleAttr) {
  init {
    setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
      override fun onChildViewAdded(parent: View?, child: View?) {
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
