/*
 * An image view that draws its content rotated about its centre by an animated angle. An
 * ObjectAnimator drives the "angle" property through setAngle, which redraws the view. rotate
 * turns to 180 degrees or back to 0, rotateInfinite spins continuously, and stop cancels. The
 * angle and the direction flag are kept across instance state through SavedState.
 */
package net.garvotia.itineraries.ui

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import androidx.annotation.Keep
import androidx.appcompat.widget.AppCompatImageView

class RotateImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    private val animator = ObjectAnimator.ofFloat(this, "angle", 0f, 180f)
    private var angle = 0f
    /**
     * True when the next rotation goes away from 0, to 180 or 360. False when it returns to 0. It
     * flips after every animation start.
     */
    private var angleNormal = true

    override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()

        val ss = SavedState(superState)
        ss.angle = angle
        ss.angleNormal = angleNormal
        return ss
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        if (state !is SavedState) {
            super.onRestoreInstanceState(state)
            return
        }

        super.onRestoreInstanceState(state.superState)

        angle = state.angle
        angleNormal = state.angleNormal
    }

    @Keep
    fun setAngle(angle: Float) {
        this.angle = angle
        invalidate()
    }

    @Keep
    fun getAngle(): Float {
        return angle
    }

    fun rotate() {
        val toAngle = if (angleNormal) {
            180f
        } else {
            0f
        }
        animator.interpolator = DecelerateInterpolator()
        animator.repeatCount = 0
        animator.setFloatValues(angle, toAngle)
        animator.duration = duration
        animator.start()
        angleNormal = !angleNormal
    }

    fun rotateInfinite() {
        val toAngle = if (angleNormal) {
            360f
        } else {
            0f
        }
        // Linear interpolation with RESTART repeats each 4-second turn at constant speed. Jumping
        // from 360 back to 0 draws the same image, so the spin looks unbroken.
        animator.interpolator = LinearInterpolator()
        animator.setFloatValues(angle, toAngle)
        animator.duration = 4000
        animator.repeatCount = ObjectAnimator.INFINITE
        animator.repeatMode = ObjectAnimator.RESTART
        animator.start()
        angleNormal = !angleNormal
    }

    fun stop() {
        animator.cancel()
    }

    /**
     * Turning out from 0 takes the full 400 ms. Returning takes time in proportion to the current
     * angle, so the speed stays even: reversing from 90 degrees gives 90 / 180 × 400 = 200 ms.
     * This is read before rotate flips angleNormal.
     */
    private val duration: Long
        get() = if (angleNormal) {
            ROTATE_DURATION_MS.toLong()
        } else {
            val ratio = angle / ROTATE_ANGLE
            (ROTATE_DURATION_MS * ratio).toLong()
        }

    override fun onDraw(canvas: Canvas) {
        // Saving and restoring the canvas keeps the rotation from affecting anything drawn on the
        // canvas after this view.
        canvas.save()
        canvas.rotate(angle, width / 2f, height / 2f)
        super.onDraw(canvas)
        canvas.restore()
    }

    class SavedState : BaseSavedState {
        var angle = 0f
        var angleNormal = false

        constructor(superState: Parcelable?) : super(superState)

        private constructor(`in`: Parcel) : super(`in`) {
            angle = `in`.readFloat()
            // Fields must be read in the same order writeToParcel writes them: angle first, then
            // the flag as an int of 1 or 0.
            angleNormal = `in`.readInt() != 0
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeFloat(angle)
            out.writeInt(if (angleNormal) 1 else 0)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(`in`: Parcel) = SavedState(`in`)
                override fun newArray(size: Int) = arrayOfNulls<SavedState>(size)
            }
        }
    }

    companion object {
        private const val ROTATE_DURATION_MS = 400
        private const val ROTATE_ANGLE = 180f
    }

}
