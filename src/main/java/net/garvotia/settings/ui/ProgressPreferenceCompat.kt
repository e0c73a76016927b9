/*
 * A preference row that can swap its summary for a progress bar and an optional cancel button.
 * State changes only update the visibility and progress fields and then call invalidateViews,
 * which pushes them onto the views found by the last onBindViewHolder. Before the first bind those
 * view references are null, and the stored values wait until binding. _title remembers the normal
 * title, so setProgressTitle(0), which hideProgress calls, can restore it after a temporary
 * progress title.
 */
package net.garvotia.settings.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import net.garvotia.R

class ProgressPreferenceCompat @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : Preference(context, attrs), ProgressPreference {

    /**
     * Kept so the listener is attached again on every bind, including binds after it was set.
     */
    private var cancelClickListener: View.OnClickListener? = null

    private var summary: View? = null
    private var progressBar: ProgressBar? = null
    private var cancelButton: View? = null

    private var summaryVisibility = View.VISIBLE
    private var progressVisibility = View.GONE
    private var cancelVisibility = View.GONE
    private var progressValue = 0

    /**
     * Starts from any title given in the XML attributes.
     */
    private var _title: CharSequence? = title

    init {
        layoutResource = R.layout.custom_preference_progress
    }

    /**
     * Applies at once if a row is already bound, otherwise at the next bind.
     */
    fun setCancelClickListener(cancelClickListener: View.OnClickListener?) {
        this.cancelClickListener = cancelClickListener
        cancelButton?.setOnClickListener(cancelClickListener)
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        summary = holder.findViewById(android.R.id.summary)
        // The cast throws if the layout has no view with android.R.id.progress.
        progressBar = holder.findViewById(android.R.id.progress) as ProgressBar

        cancelButton = holder.findViewById(android.R.id.button1).also {
            cancelClickListener?.let { listener ->
                it?.setOnClickListener(listener)
            }
        }

        // Reapplies the stored state because a recycled row may still show another state.
        invalidateViews()
    }

    override fun setTitle(title: CharSequence?) {
        super.setTitle(title)

        _title = title
    }

    /**
     * Only these two overrides update _title; progress titles call super directly and leave it
     * intact.
     */
    override fun setTitle(titleResId: Int) {
        super.setTitle(titleResId)

        _title = context.getString(titleResId)
    }

    /**
     * An id of 0 restores the remembered title; any other id shows that string without touching
     * _title.
     */
    override fun setProgressTitle(titleResId: Int) {
        if (titleResId == 0) {
            super.setTitle(_title)
        } else {
            super.setTitle(context.getString(titleResId))
        }
    }

    override fun showProgress(cancelable: Boolean) {
        showProgress(0, cancelable)
    }

    /**
     * Disables the preference so it cannot be clicked again while progress is shown.
     */
    override fun showProgress(progressValue: Int, cancelable: Boolean) {
        isEnabled = false
        summaryVisibility = View.GONE
        progressVisibility = View.VISIBLE
        cancelVisibility = if (cancelable) View.VISIBLE else View.GONE
        this.progressValue = progressValue
        invalidateViews()
    }

    override fun hideProgress() {
        setProgressTitle(0)
        isEnabled = true
        summaryVisibility = View.VISIBLE
        progressVisibility = View.GONE
        cancelVisibility = View.GONE
        progressValue = 0
        invalidateViews()
    }

    private fun invalidateViews() {
        summary?.visibility = summaryVisibility
        cancelButton?.visibility = cancelVisibility
        // Binding a disabled preference disables its child views; the cancel button stays usable.
        cancelButton?.isEnabled = true
        progressBar?.visibility = progressVisibility

        progressBar?.progress = progressValue
        // A value of 0 means unknown progress, so the bar spins; e.g. 40 draws a determinate bar
        // at 40.
        progressBar?.isIndeterminate = progressValue == 0
    }
}
