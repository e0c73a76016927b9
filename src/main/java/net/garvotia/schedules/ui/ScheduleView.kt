/*
 * Displays one schedule entry as a vertical stack of title, subtitle and headsign text views,
 * styled from XML attributes. When headsignWithTime is set, the headsign is merged into the title
 * text through FormatUtils and its own view stays hidden, so setTitle and setHeadsign each read
 * state the other one stores. Title and subtitle text are cached so that setLoading(false) can
 * reapply them and restore their visibility. The real-time icon goes on the title in the small
 * layout and on the subtitle otherwise. setLoadingTint should come before setLoading(true), or
 * null colors are passed to the loading drawable.
 */
package net.garvotia.schedules.ui

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.widget.TextViewCompat

import net.garvotia.R
import net.garvotia.core.domain.FormatUtils
import net.garvotia.core.ui.ShadowLoadingDrawable
import net.garvotia.schedules.data.model.Schedule

class ScheduleView(context: Context, attrs: AttributeSet?) : LinearLayoutCompat(context, attrs) {

    constructor(context: Context) : this(context, null)

    private var schedule: net.garvotia.schedules.data.model.Schedule? = null
    private var title: CharSequence? = null
    private var subtitle: CharSequence? = null
    private var headsign: CharSequence? = null
    /**
     * When true, setTitle appends the stored headsign to the title and the headsign view is kept
     * gone.
     */
    private var headsignWithTime = false

    private val titleView: TextView = AppCompatTextView(context)
    private val subtitleView: TextView = AppCompatTextView(context)
    private val headsignView: TextView = AppCompatTextView(context)
    /**
     * Both stay null until setLoadingTint is called.
     */
    private var colorStart: Int? = null
    private var colorEnd: Int? = null
    /**
     * Chooses which view receives the real-time icon in setSchedule.
     */
    private var smallLayout = false

    init {
        orientation = VERTICAL

        // Any attribute missing from the layout falls back to 0 or false in the reads below.
        val ta = context.obtainStyledAttributes(attrs, R.styleable.ScheduleView, 0, 0)

        val titleAppearance = ta.getResourceId(R.styleable.ScheduleView_scheduleTitleTextAppearance, 0)
        val subtitleAppearance = ta.getResourceId(R.styleable.ScheduleView_scheduleSubtitleTextAppearance, 0)
        val headsignAppearance = ta.getResourceId(R.styleable.ScheduleView_scheduleHeadsignTextAppearance, 0)
        val verticalMargin = ta.getDimensionPixelSize(R.styleable.ScheduleView_scheduleVerticalMargin, 0)
        val titleMinWidth = ta.getDimensionPixelSize(R.styleable.ScheduleView_scheduleTitleMinWidth, 0)
        val subtitleMinWidth = ta.getDimensionPixelSize(R.styleable.ScheduleView_scheduleSubtitleMinWidth, 0)
        val compoundDrawablePadding = ta.getDimensionPixelSize(R.styleable.ScheduleView_scheduleDrawablePadding, 0)
        headsignWithTime = ta.getBoolean(R.styleable.ScheduleView_scheduleHeadsignWithTime, false)
        smallLayout = ta.getBoolean(R.styleable.ScheduleView_scheduleSmallLayout, false)

        titleView.minWidth = titleMinWidth
        titleView.compoundDrawablePadding = compoundDrawablePadding
        TextViewCompat.setTextAppearance(titleView, titleAppearance)

        subtitleView.minWidth = subtitleMinWidth
        subtitleView.gravity = Gravity.CENTER
        subtitleView.compoundDrawablePadding = compoundDrawablePadding
        TextViewCompat.setTextAppearance(subtitleView, subtitleAppearance)

        TextViewCompat.setTextAppearance(headsignView, headsignAppearance)

        // The title is set while headsign is still null, so it first shows plain text. setHeadsign
        // then calls setTitle again with the stored title to build the merged text.
        setTitle(ta.getString(R.styleable.ScheduleView_scheduleTitle))
        setSubtitle(ta.getString(R.styleable.ScheduleView_scheduleSubtitle))
        setHeadsign(ta.getString(R.styleable.ScheduleView_scheduleHeadsign))

        addView(titleView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(subtitleView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(headsignView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

        (subtitleView.layoutParams as LayoutParams).topMargin = verticalMargin

        // The typed array must not be read after this point.
        ta.recycle()
    }

    fun setTitle(text: CharSequence?) {
        title = text
        // The property is copied to a local val so the null check smart-casts it.
        val headsign = this.headsign
        if (headsignWithTime && headsign != null) {
            // For example, a title of "12:05" with headsign "Downtown" becomes the FormatUtils
            // result of both, joined by " ".
            titleView.text = FormatUtils.formatTerminusLetter(text, " ", headsign)
        } else {
            titleView.text = text
        }
        // The title stays visible even when the text is null, unlike the subtitle.
        titleView.visibility = View.VISIBLE
    }

    fun setTitleColor(textColor: Int) {
        titleView.setTextColor(textColor)
    }

    @Suppress("unused")
    fun setSubtitleColor(textColor: Int) {
        subtitleView.setTextColor(textColor)
        headsignView.setTextColor(textColor)
    }

    fun setSubtitle(text: CharSequence?) {
        subtitle = text
        subtitleView.text = subtitle
        // Null or empty text hides the subtitle view entirely.
        subtitleView.visibility = if (TextUtils.isEmpty(text)) View.GONE else View.VISIBLE
    }

    fun setSubtitle(text: CharSequence?, hasRt: Boolean) {
        subtitle = text
        subtitleView.text = subtitle
        subtitleView.visibility = if (TextUtils.isEmpty(text)) View.GONE else View.VISIBLE
        // Passing 0 clears any real-time icon left from an earlier call.
        subtitleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, if (hasRt) R.drawable.ic_realtime else 0, 0)
    }

    fun setHeadsign(text: CharSequence?) {
        headsign = text

        // In merged mode the title is rebuilt with the new headsign, and the separate view is
        // hidden whatever the text is.
        if (headsignWithTime) {
            setTitle(title)
            headsignView.visibility = View.GONE
        } else {
            if (text != null) {
                headsignView.text = text
                headsignView.visibility = View.VISIBLE
            } else {
                headsignView.visibility = View.GONE
            }
        }
    }

    fun getSchedule(): Schedule? {
        return schedule
    }

    /**
     * Only the real-time icon changes here; the text is still set through the separate setters.
     */
    fun setSchedule(schedule: Schedule) {
        this.schedule = schedule

        // An id of 0 removes the icon when the schedule is not real time.
        val rtIconId = if (schedule.isRealTime()) R.drawable.ic_realtime else 0
        if (smallLayout) {
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, rtIconId, 0)
        } else {
            subtitleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, rtIconId, 0)
        }
    }

    fun setLoadingTint(@ColorInt colorStart: Int, @ColorInt colorEnd: Int) {
        this.colorStart = colorStart
        this.colorEnd = colorEnd
    }

    fun setLoading(loading: Boolean) {
        if (loading) {
            // Both views are forced visible while loading, even when the subtitle is empty.
            titleView.visibility = View.VISIBLE
            subtitleView.visibility = View.VISIBLE
            ShadowLoadingDrawable.setLoading(this, colorStart, colorEnd)
        } else {
            // Reapplying the cached text restores the normal rules, so an empty subtitle hides
            // again; the headsign view is left unchanged.
            setTitle(title)
            setSubtitle(subtitle)
            ShadowLoadingDrawable.setLoaded(this)
        }
    }
}
