/*
 * Shows a popup message next to an anchor view while a separate full-window overlay dims the
 * screen and leaves a hole over the anchor. `show` waits until the anchor is laid out. Then
 * `doShow` clears the light status bar flag, measures the content, places the hole, and calls
 * `showAsDropDown`, whose override adds the overlay before the popup itself. Once the popup
 * content is laid out, the arrow's end margin is corrected to point at the anchor's centre.
 * Tapping the overlay dismisses the popup, and the dismiss listener then removes the overlay and
 * restores the saved status bar flags.
 */
package kit.mapp.view

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import kit.mapp.R
import timber.log.Timber
import kotlin.math.min

class OnboardingTooltip(
  private val activity: ComponentActivity
) : PopupWindow(activity) {
  /**
   * Full-window dimming overlay. It is added to the window manager in `dimBehind` and removed in
   * `dismiss(Context)`.
   */
  private val decorView = OnboardingTooltipDecorView(activity)
  /**
   * System UI flags saved by `clearLightStatusBar` and written back by `resetStatusBar`. The value
   * is 0 until a show has happened.
   */
  private var previousSystemUiVisibility = 0

  private val arrowView: View
  private val messageView: TextView

  init {
    contentView = LayoutInflater.from(activity).inflate(
      R.layout.mapp_view_onboarding_tooltip, null, false
    )
    arrowView = contentView.findViewById<View>(R.id.arrow)
    messageView = contentView.findViewById(android.R.id.text1)

    isOutsideTouchable = false

    setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    // Gives the overlay the activity window so that touches inside the hole can be forwarded to
    // it.
    decorView.window = activity.window
    decorView.setOnClickListener {
      dismiss()
    }
    // Every dismissal, whether from an overlay tap or any other call, runs this cleanup.
    setOnDismissListener {
      dismiss(activity)
    }
  }

  /**
   * Private overload, separate from `PopupWindow.dismiss()`. It tears down what `dimBehind` and
   * `clearLightStatusBar` set up.
   */
  private fun dismiss(context: Context) {
    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    // Removes the dimming view only if it was added; if addView failed in dimBehind, there is
    // nothing to remove.
    if (decorView.parent != null) {
      windowManager.removeViewImmediate(decorView)
    }
    resetStatusBar(activity.window)
  }

  private fun clearLightStatusBar(window: Window) {
    // Saved before the bit is cleared, so the flags restored later are the ones from before the
    // tooltip.
    previousSystemUiVisibility = window.decorView.systemUiVisibility
    window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and
        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
  }

  private fun resetStatusBar(window: Window) {
    window.decorView.systemUiVisibility = previousSystemUiVisibility
  }

  private fun doShow(anchor: View, messageRes: Int) {
    val window = activity.window
    clearLightStatusBar(window)
    messageView.setText(messageRes)
    // With UNSPECIFIED mode, `measuredWidth` is the content's natural width, which the x offset
    // below needs before the popup exists.
    contentView.measure(
      makeDropDownMeasureSpec(width),
      makeDropDownMeasureSpec(height)
    )
    arrowView.measure(
      makeDropDownMeasureSpec(width),
      makeDropDownMeasureSpec(height)
    )
    val location = intArrayOf(0, 0)
    anchor.getLocationInWindow(location)
    // Example: a 48x48 anchor at window position (100,200) gives a circle hole centred at
    // (124,224) with radius 24. A 96x48 anchor gives radius 24 and a rounded square hole.
    val holeRadius = min(anchor.width, anchor.height) / 2f
    decorView.setHolePosition(
      location[0] + anchor.width / 2f, location[1] + anchor.height / 2f,
      holeRadius, anchor.width == anchor.height
    )
    val layoutParams = arrowView.layoutParams as ConstraintLayout.LayoutParams
    // Example: content width 300, `marginEnd` 16, arrow 20, anchor 48. The offset is 16 + 34 = 50,
    // so xoff is -250. The popup's right edge then lands 50px right of the anchor's left edge, and
    // the arrow's centre sits at anchor left + 24, the anchor's centre.
    val offset = layoutParams.marginEnd + (arrowView.measuredWidth + anchor.measuredWidth) / 2
    showAsDropDown(anchor, -contentView.measuredWidth + offset, 0)

    // The popup may be placed somewhere other than the requested spot, so the arrow margin is
    // recomputed from its real position, either now or after its first layout.
    if (ViewCompat.isLaidOut(contentView) && !contentView.isLayoutRequested) {

      val contentLocation = intArrayOf(0, 0)
      contentView.getLocationOnScreen(contentLocation)

      // This is the distance from the anchor's centre to the content's right edge, minus half the
      // arrow. Example: content at x 40 with width 300, anchor centre at 174, arrow 20: 300 - 134
      // - 10 = 156.
      val dx = contentView.measuredWidth - (location[0] + anchor.width / 2f - contentLocation[0]) -
          arrowView.measuredWidth / 2
      val arrowLayoutParams = arrowView.layoutParams as ConstraintLayout.LayoutParams
      arrowLayoutParams.marginEnd = dx.toInt()
      arrowView.layoutParams = arrowLayoutParams
    } else {
      contentView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
          view: View, left: Int, top: Int, right: Int, bottom: Int,
          oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
        ) {
          // Removed first so that the margin is adjusted only once per show.
          view.removeOnLayoutChangeListener(this)

          val contentLocation = intArrayOf(0, 0)
          contentView.getLocationOnScreen(contentLocation)

          val dx = contentView.measuredWidth - (location[0] + anchor.width / 2f - contentLocation[0]) -
              arrowView.measuredWidth / 2
          val arrowLayoutParams = arrowView.layoutParams as ConstraintLayout.LayoutParams
          arrowLayoutParams.marginEnd = dx.toInt()
          arrowView.layoutParams = arrowLayoutParams
        }
      })
    }
  }

  fun show(anchor: View, messageResId: Int) {
    // The hole and the offsets need the anchor's size and position, so showing is deferred until
    // the anchor has been laid out.
    if (ViewCompat.isLaidOut(anchor) && !anchor.isLayoutRequested) {
      doShow(anchor, messageResId)
    } else {
      anchor.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
          view: View, left: Int, top: Int, right: Int, bottom: Int,
          oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
        ) {
          view.removeOnLayoutChangeListener(this)
          doShow(anchor, messageResId)
        }
      })
    }
  }

  /**
   * Keeps the size bits of the given spec but switches the mode to UNSPECIFIED, so the view takes
   * its natural size.
   */
  private fun makeDropDownMeasureSpec(measureSpec: Int): Int {
    return View.MeasureSpec.makeMeasureSpec(
      View.MeasureSpec.getSize(measureSpec),
      View.MeasureSpec.UNSPECIFIED
    )
  }

  /**
   * `PopupWindow`'s three-argument `showAsDropDown`, called from `doShow`, routes into this
   * overload. That way the overlay is always added before the popup window.
   */
  override fun showAsDropDown(anchor: View, xoff: Int, yoff: Int, gravity: Int) {
    dimBehind()
    super.showAsDropDown(anchor, xoff, yoff, gravity)
  }

  private fun dimBehind() {
    val container = contentView
    val context = container.context
    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val params = WindowManager.LayoutParams()
    // A panel window attached to the activity, filling the whole window and
    // allowed past screen limits so it also covers the status bar.
    params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL
    params.flags = (
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
    params.width = WindowManager.LayoutParams.MATCH_PARENT
    params.height = WindowManager.LayoutParams.MATCH_PARENT
    params.format = PixelFormat.TRANSLUCENT
    params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED
    // The overlay and the popup share the toast animation so that they appear together.
    params.windowAnimations = android.R.style.Animation_Toast
    animationStyle = android.R.style.Animation_Toast
    // Makes the black overlay 60% opaque.
    params.alpha = 0.6f

    // A failed `addView` is only logged, and the popup still shows without dimming.
    try {
      windowManager.addView(decorView, params)
    } catch (e: Throwable) {
      Timber.e(e, "dimBehind")
    }
  }
}
