/*
 * A menu row view that inflates a title, subtitle and icon layout and reads its initial text,
 * icon, tint, ripple colour and shape flag from XML attributes. Only when a shape appearance
 * attribute is present does it build a Material shape drawable and wrap it in a ripple background.
 * The shape model getter and setter both work on that stored shape drawable, and the setter
 * rebuilds the ripple background. The subtitle can be switched to a loading placeholder, and a
 * badge can be attached to or detached from the icon.
 */
package net.garvotia.home.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible

import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.badge.BadgeUtils
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import com.google.android.material.shape.Shapeable

import net.garvotia.R
import net.garvotia.core.ui.ShadowLoadingDrawable

class MenuView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs), Shapeable {

    private val textView: TextView
    private val subtitleView: TextView
    val iconView: ImageView

    private var backgroundTint: ColorStateList? = null
    private var rippleColor: ColorStateList? = null
    private var useShapeAppearance: Boolean = false
    private var materialShapeDrawable: MaterialShapeDrawable? = null
    private var maskDrawable: Drawable? = null
    private var rippleDrawable: LayerDrawable? = null
    private var badgeDrawable: BadgeDrawable? = null

    /**
     * Only valid when the view was inflated with mv_shapeAppearance; otherwise check throws
     * IllegalStateException, because no shape drawable exists.
     */
    override fun getShapeAppearanceModel(): ShapeAppearanceModel {
        check(useShapeAppearance)
        return materialShapeDrawable!!.shapeAppearanceModel
    }

    /**
     * Ignored when no shape appearance was declared; otherwise it replaces the model and rebuilds
     * the whole ripple background, so its content and mask layers also take the new shape.
     */
    override fun setShapeAppearanceModel(value: ShapeAppearanceModel) {
        if (!useShapeAppearance) return

        materialShapeDrawable!!.shapeAppearanceModel = value
        background = createBackground(materialShapeDrawable!!)
    }

    init {
        inflate(context, R.layout.view_menu, this)
        textView = findViewById(R.id.menu_title)
        subtitleView = findViewById(R.id.menu_subtitle)
        iconView = findViewById(R.id.menu_icon)

        context.obtainStyledAttributes(attrs, R.styleable.MenuView).let {
            // getText returns null when android:text is absent, so an empty title is used then.
            setText(it.getText(R.styleable.MenuView_android_text) ?: "")
            setSubtitle(it.getText(R.styleable.MenuView_mv_subtitle))
            iconView.setImageResource(it.getResourceId(R.styleable.MenuView_mv_icon, 0))
            backgroundTint = it.getColorStateList(R.styleable.MenuView_mv_backgroundTint)
            rippleColor = it.getColorStateList(R.styleable.MenuView_mv_rippleColor)
            // Only the attribute's presence is tested here; the shape itself is read when
            // MaterialShapeDrawable is built from the same attrs below.
            useShapeAppearance = it.hasValue(R.styleable.MenuView_mv_shapeAppearance)
            it.recycle()
        }

        // This runs after every attribute is read, because createBackground needs rippleColor, and
        // the shapeAppearanceModel getter it uses needs useShapeAppearance to be true.
        if (useShapeAppearance) {
            materialShapeDrawable = MaterialShapeDrawable(context, attrs, 0, 0)
            materialShapeDrawable!!.initializeElevationOverlay(context)
            DrawableCompat.setTintList(materialShapeDrawable!!, backgroundTintList)
            backgroundTintMode?.let {
                DrawableCompat.setTintMode(materialShapeDrawable!!, it)
            }

            // createBackground falls back to a transparent ripple when mv_rippleColor is not
            // set.
            background = createBackground(materialShapeDrawable!!)
        }
    }

    /**
     * A blank title (empty or whitespace only) is still assigned but hidden; any visible character
     * shows the TextView again.
     */
    fun setText(text: CharSequence) {
        textView.text = text
        textView.isVisible = text.isNotBlank()
    }

    /**
     * Only null hides the subtitle; an empty string keeps it visible.
     */
    fun setSubtitle(subtitle: CharSequence?) {
        subtitleView.text = subtitle
        subtitleView.isGone = subtitle == null
    }

    /**
     * Loading forces the subtitle visible, even if a null subtitle had hidden it, so the
     * placeholder can show; finishing leaves visibility unchanged.
     */
    fun setSubtitleLoading(loading: Boolean) {
        if (loading) {
            subtitleView.isVisible = true
            ShadowLoadingDrawable.setLoading(subtitleView)
        } else {
            ShadowLoadingDrawable.setLoaded(subtitleView)
        }
    }

    /**
     * Each true call creates and attaches a new BadgeDrawable and replaces the stored reference;
     * false detaches only the most recently stored one.
     */
    fun setBadgeVisible(visible: Boolean) {
        if (visible) {
            badgeDrawable = BadgeDrawable.create(context)
                .apply {
                    badgeGravity = Gravity.TOP or Gravity.END
                    BadgeUtils.attachBadgeDrawable(this, iconView)
                }
        } else {
            BadgeUtils.detachBadgeDrawable(badgeDrawable, iconView)
        }
    }

    /**
     * The content layer is a transparent copy of the shape under the tinted shape drawable, and
     * the mask is a white copy, so ripples are clipped to the shape outline. The mask and ripple
     * are also stored in fields.
     */
    private fun createBackground(materialShapeDrawable: MaterialShapeDrawable): Drawable {
        val contentDrawable = MaterialShapeDrawable(shapeAppearanceModel).also {
            it.setTint(Color.TRANSPARENT)
        }

        maskDrawable = MaterialShapeDrawable(shapeAppearanceModel).also {
            DrawableCompat.setTint(it, Color.WHITE)
        }

        // Without mv_rippleColor a transparent colour is used, so touches draw no visible ripple.
        rippleDrawable = RippleDrawable(
            rippleColor ?: ColorStateList.valueOf(Color.TRANSPARENT),
            LayerDrawable(
                arrayOf<Drawable>(
                    contentDrawable,
                    materialShapeDrawable
                )
            ),
            maskDrawable
        )

        return rippleDrawable!!
    }
}
