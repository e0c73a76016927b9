/*
 * Shows a long-duration toast with a custom layout that pairs an emoji with a message. Each
 * overload narrows to the CharSequence one, first picking a random emoji or resolving a string
 * resource.
 */
package net.garvotia.core.ui

import android.content.Context
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import net.garvotia.R

object BigToast {

    /**
     * emojis must not be empty, because random() throws on an empty array.
     */
    fun show(context: Context, emojis: Array<String>, @StringRes message: Int) {
        val emoji = emojis.random()
        show(context, emoji, message)
    }

    fun show(context: Context, emoji: String, @StringRes message: Int) {
        show(context, emoji, context.getString(message))
    }

    fun show(context: Context, emoji: String, message: CharSequence) {
        val toastView = View.inflate(context, R.layout.toast_thanks, null)
        toastView.findViewById<TextView>(android.R.id.message).text = message
        toastView.findViewById<TextView>(android.R.id.icon).text = emoji

        with(Toast(context)) {
            duration = Toast.LENGTH_LONG
            view = toastView
            show()
        }
    }
}
