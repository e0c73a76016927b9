/*
 * Search bar layout that forwards every text change of its input field to an optional listener. It
 * shows a clear button only while text is present. Child views are looked up in onFinishInflate,
 * so the inflated layout must contain the progress, searchViewText and searchViewClose ids.
 * setText, setHint, selectAll and setProgress must not run before inflation finishes, or the
 * lateinit fields throw. The view registers itself as the field's TextWatcher, and only
 * onTextChanged does any work.
 */
package net.garvotia.search.ui

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import net.garvotia.R
import net.garvotia.core.domain.KeyboardUtils

class ModalSearchView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), TextWatcher {
    private lateinit var progressView: View
    private lateinit var queryTextView: EditText
    private lateinit var closeButton: ImageView

    private var onQueryTextListener: OnQueryTextListener? = null

    override fun onFinishInflate() {
        super.onFinishInflate()

        progressView = findViewById(android.R.id.progress)
        queryTextView = findViewById(R.id.searchViewText)

        queryTextView.addTextChangedListener(this)
        queryTextView.hint?.let {
            queryTextView.hint = queryTextView.hint
        }

        closeButton = findViewById(R.id.searchViewClose)
        // Clearing the text fires onTextChanged with empty text, which hides this button and sends
        // the listener an empty query; the keyboard is then reopened on the field.
        closeButton.setOnClickListener {
            queryTextView.text = null
            KeyboardUtils.showKeyboard(queryTextView)
        }
    }

    fun setOnQueryTextListener(listener: OnQueryTextListener?) {
        this.onQueryTextListener = listener
    }

    override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
        // The listener receives every change, including those from setText and the close button,
        // as the full current query.
        this.onQueryTextListener?.onQueryTextChange(text.toString())

        if (text.isNotEmpty()) {
            // Checking visibility first makes the fade-in run only on the change from empty to
            // non-empty, not on every keystroke.
            if (closeButton.visibility != View.VISIBLE) {
                val fadeInAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in)
                closeButton.visibility = View.VISIBLE
                closeButton.startAnimation(fadeInAnimation)
            }
        } else {
            // Hidden at once without fading, and GONE so the button takes no layout space.
            closeButton.visibility = View.GONE
        }
    }

    override fun afterTextChanged(s: Editable) {
        /* no-op */
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        /* no-op */
    }

    fun setText(text: CharSequence?) {
        queryTextView.setText(text)
    }

    fun setHint(resourceId: Int) {
        queryTextView.setHint(resourceId)
    }

    fun selectAll() {
        queryTextView.selectAll()
    }

    fun setProgress(visible: Boolean) {
        progressView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    interface OnQueryTextListener {
        fun onQueryTextChange(query: String)
    }
}
