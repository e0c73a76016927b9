/*
 * Builds notification titles in which the title is tinted with the device default theme's
 * notification-title text colour. An optional subtitle follows in the default colour. The colour
 * is resolved once, when the formatter is constructed.
 */
package net.garvotia.alerts.domain

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.ContextThemeWrapper
import androidx.annotation.ColorInt

class NotificationTextFormatter(
    context: Context
) {

    private val primaryColor = getPrimaryColor(context)

    @JvmOverloads
    fun formatTitle(
        title: CharSequence?,
        subTitle: CharSequence? = null
    ): CharSequence? {
        // Returns null when both parts are null or empty, so callers can tell there is nothing to
        // show.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(subTitle)) return null

        val sb = SpannableStringBuilder()

        if (!TextUtils.isEmpty(title)) {
            sb.append(title)
            val span =
                ForegroundColorSpan(primaryColor)
            // The span covers only the title's characters, leaving the separating space and the
            // subtitle uncoloured.
            sb.setSpan(span, 0, title!!.length, 0)
        }

        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(subTitle)) {
            sb.append(" ")
        }

        if (!TextUtils.isEmpty(subTitle)) {
            sb.append(subTitle)
        }

        return sb
    }

    companion object {
        @ColorInt
        private fun getPrimaryColor(context: Context): Int {
            // Reads textColor from the material notification-title text appearance under the
            // device default theme.
            val a = ContextThemeWrapper(
                context,
                android.R.style.Theme_DeviceDefault
            )
                .theme
                .obtainStyledAttributes(
                    null,
                    intArrayOf(android.R.attr.textColor),
                    0,
                    android.R.style.TextAppearance_Material_Notification_Title
                )

            // Falls back to black when the attribute resolves to nothing.
            @ColorInt val primaryColor = a.getColor(0, Color.BLACK)
            // The TypedArray is released once the colour has been read; it must not be used
            // afterwards.
            a.recycle()
            return primaryColor
        }
    }

}
