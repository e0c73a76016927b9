/*
 * A switch preference whose row can swap its summary and switch for a progress bar and an optional
 * cancel button while work runs. showProgress and hideProgress only update stored visibility and
 * progress fields. invalidateViews copies those fields onto whatever views the last
 * onBindViewHolder cached, so calls made before binding take effect at the next bind.
 * setProgressTitle swaps the shown title, while _title keeps the caller's title so it can be
 * restored.
 */
package net.garvotia.settings.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import androidx.preference.PreferenceViewHolder
import androidx.preference.SwitchPreferenceCompat
import net.garvotia.R

/**
 * A [SwitchPreferenceCompat] that can display progress.
 */
class SwitchProgressPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SwitchPreferenceCompat(context, attrs), ProgressPreference {

    /**
     * Views cached from the most recent bind. They stay null until onBindViewHolder runs, so
     * invalidateViews skips them until then.
     */
    private var summary: View? = null
    private var progressBar: ProgressBar? = null
    private var cancelButton: View? = null
    private var widget: View? = null

    /**
     * Wanted visibilities are kept separately so every rebind reapplies them.
     */
    private var summaryVisibility: Int = View.VISIBLE
    private var progressVisibility: Int = View.GONE
    private var cancelVisibility: Int = View.GONE
    private var widgetVisibility: Int = View.VISIBLE
    /**
     * A value of 0 makes the progress bar indeterminate; any other value is shown as determinate
     * progress.
     */
    private var progressValue: Int = 0
    private var cancelClickListener: View.OnClickListener? = null
    private var _title: CharSequence? = null

    init {
        layoutResource = R.layout.custom_preference_progress
        // Copies the title the superclass constructor read from the XML attributes, so restoring
        // with setProgressTitle(0) has a value even before setTitle is ever called.
        _title = title
    }

    /**
     * Stored so later binds attach it, and applied right away if a button is already bound.
     */
    fun setCancelClickListener(onClickListener: View.OnClickListener?) {
        cancelClickListener = onClickListener
        cancelButton?.setOnClickListener(cancelClickListener)
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        holder.findViewById(R.id.widgets).visibility = View.VISIBLE
        summary = holder.findViewById(android.R.id.summary)
        // The layout must provide a ProgressBar with this id, or the cast throws.
        progressBar = holder.findViewById(android.R.id.progress) as ProgressBar
        widget = holder.findViewById(android.R.id.widget_frame)
        cancelButton = holder.findViewById(android.R.id.button1)?.also {
            cancelClickListener?.let { onClickListener ->
                it.setOnClickListener(onClickListener)
            }
        }

        invalidateViews()
    }

    /**
     * Sets the title for the current Preference.
     *
     * @param title The title for the current Preference.
     */
    override fun setTitle(title: CharSequence?) {
        super.setTitle(title)
        this._title = title
    }

    /**
     * Sets the title for the current Preference with a resource ID.
     *
     * @param titleResId The title as a resource ID.
     */
    override fun setTitle(titleResId: Int) {
        super.setTitle(titleResId)
        this._title = context.getString(titleResId)
    }

    /**
     * Sets the title for the current Preference with a resource ID.
     *
     * @param titleResId The title as a resource ID or 0 for reset original title.
     */
    override fun setProgressTitle(titleResId: Int) {
        // Passing 0 restores _title through super.setTitle, which leaves _title itself untouched.
        // Any other id replaces only the displayed title.
        if (titleResId == 0) {
            super.setTitle(_title)
        } else {
            super.setTitle(context.getString(titleResId))
        }
    }

    override fun showProgress(cancelable: Boolean) {
        showProgress(0, cancelable)
    }

    override fun showProgress(progressValue: Int, cancelable: Boolean) {
        // Turning off selection stops taps from toggling the switch while progress is shown.
        this.isSelectable = false
        this.summaryVisibility = View.GONE
        this.progressVisibility = View.VISIBLE
        this.cancelVisibility = if (cancelable) View.VISIBLE else View.GONE
        this.widgetVisibility = View.GONE
        this.progressValue = progressValue

        invalidateViews()
    }

    override fun hideProgress() {
        // Restores the original title before returning the row to its normal state.
        this.setProgressTitle(0)
        this.isSelectable = true
        this.summaryVisibility = View.VISIBLE
        this.progressVisibility = View.GONE
        this.cancelVisibility = View.GONE
        this.widgetVisibility = View.VISIBLE
        this.progressValue = 0

        invalidateViews()
    }

    private fun invalidateViews() {
        summary?.visibility = summaryVisibility
        cancelButton?.visibility = cancelVisibility
        widget?.visibility = widgetVisibility
        progressBar?.apply {
            visibility = progressVisibility
            progress = progressValue
            isIndeterminate = progressValue == 0
        }
    }
}
