/*
 * Draws the dimming overlay as a black layer with a transparent hole over the anchor, and lets
 * touches inside the hole reach the activity window. `setHolePosition` stores the hole geometry
 * and triggers a redraw. `onDraw` paints into an off-screen bitmap and then copies it to the
 * screen.
 */
package kit.mapp.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Paint.ANTI_ALIAS_FLAG
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.MotionEvent
import android.view.View
import android.view.Window

class OnboardingTooltipDecorView(context: Context) : View(context, null, 0) {
  private val paint: Paint = Paint(ANTI_ALIAS_FLAG)
  private var layer: Canvas? = null
  private var bitmap: Bitmap? = null
  private val holePaint: Paint = Paint(ANTI_ALIAS_FLAG)
  private var holeX = 0f
  private var holeY = 0f
  private var holeRadius = 0f
  private var isCircle = true
  var window: Window? = null

  init {
    paint.color = Color.BLACK
    holePaint.color = Color.TRANSPARENT
    // CLEAR mode erases layer pixels to fully transparent. A plain transparent paint would draw
    // nothing.
    holePaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
  }

  fun setHolePosition(holeX: Float, holeY: Float, holeRadius: Float, isCircle: Boolean) {
    this.holeX = holeX
    this.holeY = holeY
    this.holeRadius = holeRadius
    this.isCircle = isCircle
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    // The bitmap is created on the first draw, using the view's size at that moment.
    if (bitmap == null) {
      configureBitmap()
    }
    // Repainting black each time covers a hole left at an earlier position before the new one is
    // cut.
    layer?.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
    if (isCircle) {
      layer?.drawCircle(holeX, holeY, holeRadius, holePaint)
    } else {
      // Corner radius is a third of the hole radius; for example, radius 24 gives corners of 8.
      layer?.drawRoundRect(
        holeX - holeRadius, holeY - holeRadius, holeX + holeRadius, holeY + holeRadius,
        holeRadius / 3, holeRadius / 3, holePaint
      )
    }
    canvas.drawBitmap(bitmap!!, 0f, 0f, paint)
  }

  private fun configureBitmap() {
    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    layer = Canvas(bitmap!!)
    layer!!.drawPaint(paint)
  }

  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    // The test uses the hole's square bounding box, even for circles. The event still reaches this
    // view afterwards, so a tap in the hole also fires the dismiss click listener.
    if (event.x > holeX - holeRadius && event.x < holeX + holeRadius &&
      event.y > holeY - holeRadius && event.y < holeY + holeRadius
    ) {
      window?.superDispatchTouchEvent(event)
    }
    return super.dispatchTouchEvent(event)
  }
}
