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

        // Attributes are read by index into the DonationView styleable, so these numbers must
        // follow the order of that styleable's entries.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.DonationView, defStyleAttr, 0)
        val title = typedArray.getString(1)
        val subtitle = typedArray.getString(2)
        val iconId = typedArray.getResourceId(0, 0)
        url = typedArray.getString(6)
        // The typed array is recycled before the views are looked up; everything needed from it
        // has already been copied out.
        typedArray.recycle()

        // The inflated layout must contain text1, text2 and icon, or requireViewById throws.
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
