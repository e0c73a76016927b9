/*
 * Shows a pill-shaped search bar card that inflates its own layout, picks out the toolbar, user
 * image, debounced text field and progress bar, and applies the hint, editable and showUser
 * attributes once during construction. Text, debounce time and loading state are pushed in through
 * setters that forward to those child views. Listeners on the text field are set when the view
 * attaches to a window and cleared on detach, and clearing focus also hides the soft keyboard.
 */
package kit.mapp.view

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.getSystemService
import androidx.core.view.isVisible
import androidx.core.widget.ContentLoadingProgressBar

import com.google.android.material.card.MaterialCardView

import kit.mapp.R

import timber.log.Timber

open class EditableSearchBarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?
) : MaterialCardView(context, attrs) {

    val toolbar: Toolbar
    private val searchEditView: DebounceEditText
    val userView: ImageView
    private val progressView: ContentLoadingProgressBar

    init {
        // Inflating with this as root adds the layout's views as children, so the findViewById
        // calls below must come after it.
        inflate(context, R.layout.mapp_view_editable_searchbar, this)

        toolbar = findViewById(R.id.mapp_toolbar)
        userView = findViewById(R.id.mapp_search_view_user)
        searchEditView = findViewById(R.id.mapp_search_view_edittext)
        progressView = findViewById(android.R.id.progress)
        userView.setOnClickListener {
            onOnUserMenuClickListener
        }

        // Unset attributes fall back to the defaults given below: no hint, editable, and user
        // image shown. The TypedArray must be recycled once read, which happens after the last
        // lookup.
        val typedArray = context
            .obtainStyledAttributes(attrs, R.styleable.SearchBarView, 0, 0)

        typedArray.getString(R.styleable.SearchBarView_android_hint).also {
            searchEditView.setHint(it)
        }

        typedArray.getBoolean(R.styleable.SearchBarView_android_editable, true).also {
            // A non-focusable field cannot take typed input, and onAttachedToWindow checks this
            // flag to choose between a focus-change handler and a click handler.
            searchEditView.isFocusable = it
            searchEditView.isFocusableInTouchMode = it
        }

        userView.isVisible = typedArray.getBoolean(R.styleable.SearchBarView_showUser, true)

        typedArray.recycle()
    }

    // The listener interfaces declare no callbacks, so listeners are not retained.
    var onSearchViewFocusListener: OnSearchViewFocusListener?
        get() = null
        set(value) {}

    var onOnUserMenuClickListener: OnUserMenuClickListener?
        get() = null
        set(value) {}

    fun setDebounceTime(debounceTime: Long) {
        this.searchEditView.debounceTime = debounceTime
    }

    fun setText(text: CharSequence?) {
        Timber.i("setText $text")
        searchEditView.setText(text)
    }

    fun setLoading(loading: Boolean) {
        Timber.i("setLoading $loading")
        when (loading) {
            // ContentLoadingProgressBar may delay showing or keep the bar up briefly, so
            // visibility can lag behind this call.
            true -> progressView.show()
            else -> progressView.hide()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        searchEditView.onQueryListener = object : DebounceEditText.OnQueryListener {
            override fun onQuery(query: String) {
                val listener = onSearchViewFocusListener ?: return
            }
        }
        searchEditView.setOnClickListener {
            onSearchViewFocusListener
        }

        // A focusable field gets a focus-change handler; otherwise the click handler set here
        // replaces the one assigned just above.
        if (searchEditView.isFocusable) {
            searchEditView.setOnFocusChangeListener { _, _ ->
                onSearchViewFocusListener
            }
        } else {
            searchEditView.setOnClickListener {
                onSearchViewFocusListener
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Half the measured height makes the ends fully round, e.g. a 48 px tall bar gets radius
        // 24.
        radius = measuredHeight / 2f
    }

    override fun onDetachedFromWindow() {
        searchEditView.run {
            // Clears the handlers set in onAttachedToWindow, so reattaching installs them again.
            setOnClickListener(null)
            onFocusChangeListener = null
            setOnEditorActionListener(null)
        }
        super.onDetachedFromWindow()
    }

    override fun clearFocus() {
        super.clearFocus()
        // Callers clearing the card's focus thereby also hide the keyboard and unfocus the inner
        // field.
        closeKeyboard()
        searchEditView.clearFocus()
    }

    /**
     * Returns the result of hideSoftInputFromWindow, or null when the input method service is
     * unavailable.
     */
    fun closeKeyboard() = inputMethodManager?.let {
        it.hideSoftInputFromWindow(searchEditView.applicationWindowToken, 0)
    }

    private val inputMethodManager: InputMethodManager?
        get() = searchEditView.context.getSystemService<InputMethodManager>()

    interface OnSearchViewFocusListener

    interface OnUserMenuClickListener
}
