/*
 * Draws one avatar as a filled circle in that avatar's tint colour, with the avatar's own drawable
 * drawn on top and shrunk toward the centre. The constructor loads the avatar drawable list and
 * the tint list from resource arrays and keeps the entry at the given index. onBoundsChange
 * records the circle's box and the inset box for the avatar image, and draw then paints both from
 * those boxes.
 */
package net.garvotia.community.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

import net.garvotia.R

class AvatarDrawable(context: Context, index: Int) : Drawable() {

    private val avatarDrawable: Drawable
    private val avatarTint: Int
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val canvasBounds = Rect()
    private val avatarBounds = Rect()

    init {
        val avatarResIds = loadAvatarResIds(context)
        val avatarTints = loadAvatarTints(context)

        // The index must be valid in both the avatar array and the tint array, or this throws. The
        // !! turns a null drawable into an immediate exception.
        avatarDrawable = ContextCompat.getDrawable(context, avatarResIds[index])!!
        avatarTint = avatarTints[index]

        // The tint is set once here and never changes.
        paint.color = avatarTint
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)

        canvasBounds.set(bounds.left, bounds.top, bounds.right, bounds.bottom)

        avatarBounds.set(bounds.left, bounds.top, bounds.right, bounds.bottom)
        // The inset is 20% of the width on each side, and the width is also used for the vertical
        // inset. For example, 100x100 bounds become the box (20,20)-(80,80), leaving a 60x60
        // image.
        avatarBounds.inset(
            (avatarBounds.width() * 0.2f).toInt(),
            (avatarBounds.width() * 0.2f).toInt()
        )
        avatarDrawable.bounds = avatarBounds
    }

    override fun draw(canvas: Canvas) {
        // The radius is half the width minus one pixel, so 100 px bounds give a radius of 49. The
        // height is not used to size the circle.
        canvas.drawCircle(
            canvasBounds.centerX().toFloat(),
            canvasBounds.centerY().toFloat(),
            canvasBounds.width() / 2f - 1,
            paint
        )
        // The avatar is drawn after the circle so that it sits on top of it.
        avatarDrawable.draw(canvas)
    }

    override fun getOpacity() = PixelFormat.OPAQUE

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(filter: ColorFilter?) {
    }

    /**
     * Reads each entry as a resource id. An entry that has none becomes 0. The TypedArray is
     * recycled once it has been copied.
     */
    private fun loadAvatarResIds(context: Context): IntArray {
        val typedArray = context.resources.obtainTypedArray(R.array.avatars)
        val avatarResIds = IntArray(typedArray.length())
        (0 until typedArray.length()).forEach { i ->
            avatarResIds[i] = typedArray.getResourceId(i, 0)
        }
        typedArray.recycle()
        return avatarResIds
    }

    /**
     * Reads each entry as a colour, with 0 used when an entry has none.
     */
    private fun loadAvatarTints(context: Context): IntArray {
        val typedArray = context.resources.obtainTypedArray(R.array.avatar_tints)
        val avatarTints = IntArray(typedArray.length())
        (0 until typedArray.length()).forEach { i ->
            avatarTints[i] = typedArray.getColor(i, 0)
        }
        typedArray.recycle()
        return avatarTints
    }
}
