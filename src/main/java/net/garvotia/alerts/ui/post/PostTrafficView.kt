/*
 * A compound view that lets the user add a comment to a traffic post once a tag group is picked,
 * and reports edits, focus and sending to a Callback. onTagGroupSelected drives the layout: DELAY,
 * SMOOTH and CROWD with no preset content show only the add-comment button, while any other case
 * shows the comment field and disclaimer and, if the view is visible, focuses the field and opens
 * the keyboard. setContent can reveal the field ahead of time, and the button reveals it on
 * demand. Focus, taps and keyboard open or close events ask the host to scroll to this view's
 * bottom while the field has focus.
 */
package net.garvotia.alerts.ui.post

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import com.google.android.material.textfield.TextInputLayout
import net.garvotia.R
import net.garvotia.alerts.domain.KeyboardStateListener
import net.garvotia.alerts.ui.post.TagGroupTrafficView.TagGroup
import net.garvotia.core.domain.KeyboardUtils

class PostTrafficView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayoutCompat(context, attrs, defStyle), KeyboardStateListener.KeyboardStateChangedListener {

    var callback: Callback? = null

    /**
     * Preset comment from setContent. A non-empty value keeps the field shown in
     * onTagGroupSelected even for the optional-comment groups, and it is reset to null when a
     * later group replaces an earlier one.
     */
    private var defaultContent: String? = null
    /**
     * Last group passed to onTagGroupSelected. It is null until the first selection, and
     * noNeedComment(null) is false, so onVisibilityChanged treats that state as needing a comment.
     */
    private var tagGroup: TagGroup? = null

    private lateinit var titleTextView: TextView
    private lateinit var disclaimerTextView: TextView
    private lateinit var commentLayout: TextInputLayout
    private lateinit var commentEditText: EditText
    private lateinit var commentButton: Button
    private lateinit var sendButton: Button

    init {
        inflate(context, R.layout.view_traffic_post, this)
        orientation = VERTICAL

        titleTextView = findViewById(R.id.title)
        disclaimerTextView = findViewById(R.id.disclaimer)
        commentLayout = findViewById(R.id.commentLayout)
        commentEditText = findViewById(R.id.comment)
        commentButton = findViewById(R.id.addComment)
        sendButton = findViewById(R.id.send)

        // defaultContent is still null at construction, so the field starts empty.
        commentEditText.setText(defaultContent)
        commentEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Any edit clears an error set by onContentError, then forwards the whole current
                // text rather than the changed range.
                commentLayout.error = null
                callback?.onContentChanged(s.toString())
            }
        })
        // Gaining focus and tapping an already focused field both ask for the scroll; the click
        // listener covers taps that do not change focus.
        commentEditText.onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                callback?.scrollToPostTrafficBottom()
            }
        }
        commentEditText.setOnClickListener {
            callback?.scrollToPostTrafficBottom()
        }
        // Reveals the field for groups where a comment is optional; focus is requested before the
        // keyboard is shown so it opens for this field.
        commentButton.setOnClickListener {
            commentButton.visibility = GONE
            commentLayout.visibility = VISIBLE
            disclaimerTextView.visibility = VISIBLE

            commentEditText.requestFocus()
            KeyboardUtils.showKeyboard(commentEditText)
        }
        sendButton.setOnClickListener {
            // Empty text is sent as null, so onSend gets either null or a non-empty string;
            // whitespace-only text is not empty and is passed through as is.
            val content = commentEditText.text.toString().let {
                if (TextUtils.isEmpty(it)) null else it
            }
            callback?.onSend(content)
        }
    }

    /**
     * Runs for this view and for any ancestor whose visibility changes, since changedView is not
     * checked; a change to VISIBLE focuses the field and opens the keyboard unless the current
     * group makes the comment optional.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == View.VISIBLE && !noNeedComment(tagGroup)) {
            commentEditText.requestFocus()
            KeyboardUtils.showKeyboard(commentEditText)
        }
    }

    /**
     * Both keyboard events repeat the scroll request, but only while the comment field has focus.
     */
    override fun onKeyboardClose() {
        if (commentEditText.isFocused) {
            callback?.scrollToPostTrafficBottom()
        }
    }

    override fun onKeyboardOpen() {
        if (commentEditText.isFocused) {
            callback?.scrollToPostTrafficBottom()
        }
    }

    /**
     * Text is reset only when replacing an earlier selection. For example, setContent("x")
     * followed by SMOOTH keeps the field shown, but a later DELAY clears defaultContent and the
     * field, and the button comes back.
     */
    fun onTagGroupSelected(tagGroup: TagGroup) {
        if (this.tagGroup != null) {
            defaultContent = null
            commentEditText.setText(null)
        }
        this.tagGroup = tagGroup

        // REROUTE has its own title and any group outside the four named here gets the alternate
        // title.
        titleTextView.setText(when (tagGroup) {
            TagGroup.SMOOTH -> R.string.ui_traffic_post_title
            TagGroup.DELAY -> R.string.ui_traffic_post_title
            TagGroup.CROWD -> R.string.ui_traffic_post_title
            TagGroup.REROUTE -> R.string.ui_traffic_post_title_reroute
            else -> R.string.ui_traffic_post_title_alt
        })
        // Only the three optional-comment groups get a placeholder; every other group clears it.
        commentLayout.placeholderText = when (tagGroup) {
            TagGroup.SMOOTH -> context.getString(R.string.ui_traffic_post_hint)
            TagGroup.DELAY -> context.getString(R.string.ui_traffic_post_hint)
            TagGroup.CROWD -> context.getString(R.string.ui_traffic_post_hint)
            else -> null
        }

        // For example, CROWD with no preset content shows only the button, while REROUTE always
        // shows the field.
        if (noNeedComment(tagGroup) && TextUtils.isEmpty(defaultContent)) {
            commentButton.visibility = VISIBLE
            commentLayout.visibility = GONE
            disclaimerTextView.visibility = GONE
        } else {
            commentButton.visibility = GONE
            commentLayout.visibility = VISIBLE
            disclaimerTextView.visibility = VISIBLE

            // Checks only this view's own visibility property, not whether an ancestor is hidden.
            if (visibility == VISIBLE) {
                commentEditText.requestFocus()
                KeyboardUtils.showKeyboard(commentEditText)
            }
        }
    }

    /**
     * Shakes the comment field and shows the error text; the next edit clears it through the text
     * watcher.
     */
    fun onContentError() {
        val shake = AnimationUtils.loadAnimation(context, R.anim.shake)
        commentLayout.startAnimation(shake)
        commentLayout.error = context.getString(R.string.ui_liveNewsPost_textSizeError)
    }

    /**
     * A non-empty value only reveals the field; null or empty does not hide it again, and the
     * value is not written into commentEditText here.
     */
    fun setContent(defaultContent: String?) {
        this.defaultContent = defaultContent
        if (!TextUtils.isEmpty(defaultContent)) {
            commentButton.visibility = GONE
            commentLayout.visibility = VISIBLE
            disclaimerTextView.visibility = VISIBLE
        }
    }

    /**
     * null and any group other than these three count as needing a comment.
     */
    private fun noNeedComment(group: TagGroup?): Boolean {
        return setOf(TagGroup.DELAY, TagGroup.SMOOTH, TagGroup.CROWD).contains(group)
    }

    /**
     * Implemented by the host, which should be assigned to callback; every call is skipped while
     * callback is null.
     */
    interface Callback {
        fun scrollToPostTrafficBottom()
        fun onContentChanged(content: String)
        fun onSend(content: String?)
    }

}
