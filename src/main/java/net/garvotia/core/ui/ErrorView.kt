/*
 * Error widget that inflates a layout (view_error by default) into this LinearLayout. It shows a
 * message split into a title line and an optional description, a drawable above the title and an
 * action button that runs a retry callback. Orientation, gravity, text and drawable come from XML
 * attributes at construction. The drawable tint is remembered, so a drawable set later is tinted
 * too.
 */
package net.garvotia.core.ui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.widget.TextViewCompat

import net.garvotia.R

class ErrorView(
	context: Context,
	attrs: AttributeSet?
) : LinearLayout(context, attrs) {

	private val titleTextView: TextView
	private val descriptionTextView: TextView
	private val actionButton: Button
	private var retryCallback: Runnable? = null

	// -1 means no tint set
	@ColorInt
	private var errorDrawableTint: Int = -1

	init {
		val a = context.obtainStyledAttributes(attrs, R.styleable.ErrorView, 0, 0)
		val viewId = a.getResourceId(R.styleable.ErrorView_android_layout, R.layout.view_error)
		val orientation = a.getInt(R.styleable.ErrorView_android_orientation, LinearLayout.VERTICAL)
		val gravity = a.getInt(1, Gravity.START)
		val text = a.getText(R.styleable.ErrorView_android_text) ?: ""
		val errorDrawable = a.getResourceId(R.styleable.ErrorView_errorDrawable, 0)
		a.recycle()

		setOrientation(orientation)
		setGravity(gravity)

		// The inflated layout must contain views with the ids errorView_title,
		// errorView_description and errorView_action, or the non-null assignments below fail.
		inflate(context, viewId, this)

		titleTextView = findViewById<TextView>(R.id.errorView_title).apply {
			this.setCompoundDrawablesRelativeWithIntrinsicBounds(0, errorDrawable, 0, 0)
		}
		descriptionTextView = findViewById(R.id.errorView_description)
		// Only the title and description views are used by setErrorMessage, and both are assigned
		// before this call.
		setErrorMessage(text)

		actionButton = findViewById<Button>(R.id.errorView_action).apply {
			setOnClickListener {
				// The listener reads the current callback on each click, so a later
				// setRetryCallback needs no new listener.
				retryCallback?.run()
			}
		}
	}

	/**
	 * Text up to the first newline becomes the title, and any non-empty rest becomes the
	 * description, which is hidden otherwise. For example, "Offline\nCheck connection" gives the
	 * title "Offline" and the description "Check connection", while "Offline" alone hides the
	 * description.
	 */
	fun setErrorMessage(message: CharSequence) {
		titleTextView.text = getTitle(message)
		getDescription(message)?.let {
			descriptionTextView.visibility = View.VISIBLE
			descriptionTextView.text = it
		} ?: kotlin.run {
			descriptionTextView.visibility = View.GONE
		}
	}

	fun setErrorMessage(@StringRes messageRes: Int) = setErrorMessage(resources.getString(messageRes))

	fun setErrorDrawable(@DrawableRes drawableRes: Int) {
		titleTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, drawableRes, 0, 0)

		// Re-applies a tint stored by setErrorDrawableTint, so the drawable is tinted whichever of
		// the two setters is called first.
		if (errorDrawableTint != -1) {
			TextViewCompat.setCompoundDrawableTintList(titleTextView, ColorStateList.valueOf(errorDrawableTint))
		}
	}

	fun setTextColor(@ColorInt color: Int) {
		titleTextView.setTextColor(color)
	}

	fun setErrorDrawableTint(@ColorInt color: Int) {
		errorDrawableTint = color
		TextViewCompat.setCompoundDrawableTintList(titleTextView, ColorStateList.valueOf(color))
	}

	fun setRetryCallback(retryCallback: Runnable?) {
		this.retryCallback = retryCallback
		// The button is shown only while a callback is set, so passing null hides it.
		setRetryVisible(retryCallback != null)
	}

	fun setRetryVisible(visible: Boolean) {
		actionButton.visibility = if (visible) View.VISIBLE else View.GONE
	}

	private fun getTitle(message: CharSequence) = message.toString().substringBefore('\n')

	/**
	 * With no newline, substringAfter returns the empty default, and takeIf turns that into null.
	 */
	private fun getDescription(message: CharSequence) = message.toString().substringAfter('\n', "").takeIf({ it.isNotEmpty() })

}
