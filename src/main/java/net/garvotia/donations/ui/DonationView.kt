/*
 * Builds a reusable donation row by inflating its layout into itself and filling the title,
 * subtitle and icon from XML attributes. The donationUrl attribute is kept in url for callers, and
 * setSubtitle can replace the subtitle text later.
 */
package net.garvotia.donations.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat

import net.garvotia.R

class DonationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val titleView: TextView
    private val subtitleView: TextView
    private val iconView: ImageView

    val url: String?

    init {
        inflate(context, R.layout.view_donation, this)

        // All attributes are read and the TypedArray is recycled before the child lookups. A
        // missing icon attribute yields 0.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.DonationView, defStyleAttr, 0)
        val title = typedArray.getString(R.styleable.DonationView_android_title)
        val subtitle = typedArray.getString(R.styleable.DonationView_android_subtitle)
        val iconId = typedArray.getResourceId(R.styleable.DonationView_android_icon, 0)
        url = typedArray.getString(R.styleable.DonationView_donationUrl)
        typedArray.recycle()

        // requireViewById throws if the inflated layout lacks this id, so the layout must contain
        // text1, text2 and icon.
        titleView = ViewCompat.requireViewById(this, android.R.id.text1)
        titleView.text = title

        subtitleView = ViewCompat.requireViewById(this, android.R.id.text2)
        subtitleView.text = subtitle

        iconView = ViewCompat.requireViewById(this, android.R.id.icon)
        iconView.setImageResource(iconId)
    }

    fun setSubtitle(subtitle: String) {
        subtitleView.text = subtitle
    }
}
