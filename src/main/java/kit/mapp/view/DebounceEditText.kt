/*
 * An EditText that reports its text to a listener after typing pauses. Each non-blank edit
 * replaces the pending query and restarts a delay on the view's handler, so only the last text is
 * dispatched. A blank edit cancels anything pending and is reported at once. setTextSilent changes
 * the text without reporting it.
 */
package kit.mapp.view

import android.content.Context
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import timber.log.Timber

internal class DebounceEditText : AppCompatEditText {

    private var query: String? = null
    /**
     * Reads the latest stored query when it fires, not the text at the time it was posted.
     */
    private val queryRunnable: Runnable = Runnable { query?.let { dispatchQuery(it) } }
    /**
     * In milliseconds: keys typed 200 ms apart produce one dispatch, 450 ms after the last key.
     */
    var debounceTime = 450L
    var onQueryListener: OnQueryListener? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(editable: Editable?) {
            editable?.let {
                Timber.v("afterTextChanged '$it'")
                // Blank input is dispatched at once, anything else is debounced
                if (it.isBlank()) {
                    handler?.removeCallbacks(queryRunnable)
                    dispatchQuery(it.toString())
                } else {
                    scheduleQuery(it.toString())
                }
            }
        }
    }

    init {
        addTextChangedListener(textWatcher)
    }

    fun setTextSilent(text: CharSequence?) {
        // The watcher is taken off around setText, so text set from code never reaches the
        // listener.
        removeTextChangedListener(textWatcher)
        setText(text)
        addTextChangedListener(textWatcher)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Drops any query that is still pending from an earlier attachment.
        handler?.removeCallbacks(queryRunnable)
    }

    override fun onCheckIsTextEditor(): Boolean = true

    private fun scheduleQuery(query: String) {
        Timber.d("scheduleQuery '$query'")
        this.query = query
        // With no handler, while the view is not attached, the query is stored but never posted.
        handler?.let {
            it.removeCallbacks(queryRunnable)
            it.postDelayed(queryRunnable, debounceTime)
        }
    }

    private fun dispatchQuery(query: String) {
        Timber.d("dispatchQuery '$query'")
        onQueryListener?.onQuery(query)
    }

    interface OnQueryListener {
        fun onQuery(query: String)
    }
}
