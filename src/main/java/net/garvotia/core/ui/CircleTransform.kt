/*
 * Picasso transformation that crops a bitmap to a centred square and draws it as a circle over a
 * white disc, so a white ring borderWidth pixels wide surrounds the image. The cache key includes
 * the border width, so results with different borders are cached separately.
 */
package net.garvotia.core.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import androidx.annotation.DimenRes
import com.squareup.picasso.Transformation
import kotlin.math.min
import net.garvotia.R

class CircleTransform : Transformation {
    private val borderWidth: Int


    /**
     * No border: the image fills the whole circle.
     */
    constructor() {
        this.borderWidth = 0
    }

    /**
     * Converts the dimension resource to whole pixels.
     */
    constructor(context: Context, @DimenRes borderRes: Int) {
        val res = context.resources
        this.borderWidth = res.getDimensionPixelSize(borderRes)
    }

    constructor(context: Context)  : this(context, R.dimen.avatar_border_large)

    override fun transform(source: Bitmap): Bitmap {
        // Example: a 200×100 source gives size 100 and a crop starting at x=50, y=0.
        val size = min(source.width, source.height)

        var finalBitmap = Bitmap.createBitmap(
            source,
            (source.width - size) / 2,
            (source.height - size) / 2,
            size,
            size
        )
        // createBitmap can return the source itself when no crop is needed, so the source is
        // recycled only when a copy was made.
        if (finalBitmap != source) {
            source.recycle()
        }

        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val shader = BitmapShader(finalBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)

        val paint = Paint()
        paint.setShader(shader)
        paint.setAntiAlias(true)

        val r = size / 2f

        val borderPaint = Paint()
        borderPaint.setColor(Color.WHITE)
        borderPaint.setAntiAlias(true)
        canvas.drawCircle(r, r, r, borderPaint)
        // Example: size 100 with a 4 px border draws a white disc of radius 50 and the image at
        // radius 46, leaving a 4 px ring.
        canvas.drawCircle(r, r, r - borderWidth, paint)

        finalBitmap.recycle()
        finalBitmap = output


        return finalBitmap
    }

    override fun key(): String {
        return "circle-$borderWidth"
    }
}
