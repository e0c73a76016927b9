/*
 * Shows how well the project is funded: a progress bar driven by the funding ratio, four level
 * icons with one highlighted, and a caption giving how many days the funds cover or lack.
 * setFundings maps the ratio to a level, and the level sets the bar colour, the icon padding and
 * whether the top icon spins. The caption comes from comparing fundedUntilDate with the current
 * time. setLoading toggles the shadow loading state over the whole view.
 */
package net.garvotia.donations.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.google.android.material.progressindicator.LinearProgressIndicator

import java.text.NumberFormat
import java.util.Currency
import java.util.Date
import java.util.concurrent.TimeUnit

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

import net.garvotia.R
import net.garvotia.core.ui.ShadowLoadingDrawable
import net.garvotia.donations.data.model.Fundings
import net.garvotia.itineraries.ui.RotateImageView

class FundingsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs) {

    private val fundingsCaption: TextView
    private val fundingsLevelLowest: ImageView
    private val fundingsLevelLow: ImageView
    private val fundingsLevelMedium: ImageView
    private val fundingsLevelHigh: RotateImageView
    private val fundingsLevelProgress: LinearProgressIndicator

    init {
        inflate(context, R.layout.view_fundings, this)

        fundingsCaption = findViewById(R.id.fundings_caption)
        fundingsLevelLowest = findViewById(R.id.fundings_lowest)
        fundingsLevelLow = findViewById(R.id.fundings_low)
        fundingsLevelMedium = findViewById(R.id.fundings_medium)
        fundingsLevelHigh = findViewById(R.id.fundings_high)
        fundingsLevelProgress = findViewById(R.id.fundings_progress)
    }

    fun setLoading(loading: Boolean) {
        if (loading) {
            ShadowLoadingDrawable.setLoading(this)
        } else {
            ShadowLoadingDrawable.setLoaded(this)
        }
    }

    fun setFundings(fundings: Fundings) {
        val fundingRatio = fundings.fundingRatio
        // The ratio becomes a percentage. For example, 0.666 gives progress 67 after rounding.
        fundingsLevelProgress.progress = (fundingRatio * 100f).roundToInt()

        // Thresholds are checked from the top down, so exactly 0.90 is HIGH and 0.70 is MEDIUM.
        // Ratios below 0.33 fall to LOWEST.
        val level = when {
            fundingRatio >= 0.90f -> Level.HIGH
            fundingRatio >= 0.66f -> Level.MEDIUM
            fundingRatio >= 0.33f -> Level.LOW
            else -> Level.LOWEST
        }
        // The spin is stopped for every other level, so a later update below 0.90 halts an
        // animation started earlier.
        if (level == Level.HIGH) {
            fundingsLevelHigh.rotateInfinite()
        } else {
            fundingsLevelHigh.stop()
        }

        val selectedLevel = when (level) {
            Level.HIGH -> fundingsLevelHigh
            Level.MEDIUM -> fundingsLevelMedium
            Level.LOW -> fundingsLevelLow
            Level.LOWEST -> fundingsLevelLowest
        }

        // All four icons are reset on each call, so only the selected level keeps the
        // current-level padding dimension and the others return to the normal one.
        listOf(fundingsLevelLowest, fundingsLevelLow, fundingsLevelMedium, fundingsLevelHigh).forEach {
            val dimension =
                if (it == selectedLevel) R.dimen.fundings_icon_padding_current else R.dimen.fundings_icon_padding
            val padding = it.resources.getDimensionPixelSize(dimension)
            it.setPadding(padding, padding, padding, padding)
        }

        val progressColorId = when (level) {
            Level.HIGH -> R.color.md_green_500
            Level.MEDIUM -> R.color.md_amber_500
            Level.LOW -> R.color.md_red_500
            Level.LOWEST -> R.color.md_red_A700
        }
        fundingsLevelProgress.setIndicatorColor(ContextCompat.getColor(context, progressColorId))

        val today = Date()
        val diff = (fundings.fundedUntilDate.time - today.time)
        // convert truncates toward zero. So 36 hours left counts as 1 day, and anything under 24
        // hours either way counts as 0, which shows the balance caption.
        val days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS)
        val daysAbs = abs(days).toInt()
        val caption = if (days < 0) {
            // For a deficit, the cost is the missing days times the daily price, rounded up. For
            // example, 3 days at 1.4 gives 4.2, shown as 5 euros with no decimals in the device
            // locale's currency format.
            val price = NumberFormat.getCurrencyInstance().apply {
                currency = Currency.getInstance("EUR")
                maximumFractionDigits = 0
            }.format(ceil(daysAbs * fundings.dailyFundingPrice).toFloat())
            // daysAbs picks the plural form and is also the first format argument, with the price
            // as the second.
            resources.getQuantityString(R.plurals.ui_funding_caption_deficit, daysAbs, daysAbs, price)
        } else if (days > 0) {
            resources.getQuantityString(R.plurals.ui_funding_caption_profit, daysAbs, daysAbs)
        } else {
            resources.getString(R.string.ui_funding_caption_balance)
        }
        fundingsCaption.text = caption

    }

    private enum class Level {
        HIGH, MEDIUM, LOW, LOWEST
    }
}
