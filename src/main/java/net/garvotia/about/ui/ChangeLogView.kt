package net.garvotia.about.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import net.garvotia.R

class ChangeLogView(
    context: Context,
    set: AttributeSet? = null
) : ConstraintLayout(context, set) {

    private val iconTextView: TextView
    private val changeLogTextView: TextView

    init {
        View.inflate(context, R.layout.list_item_changelog_entry, this)
        iconTextView = findViewById(android.R.id.icon)
        changeLogTextView = findViewById(android.R.id.text1)
    }

    fun setText(change: String) {
        // On an empty change, split yields an empty first token and isEmoji's first() throws.
        val text = change.split(" ")[0]

        // A leading emoji is used as the icon, otherwise a default star is shown
        val (icon, txt) = if (isEmoji(text)) {
            // Limit 2 keeps the rest of the text intact, e.g. "🚌 New map view" gives icon "🚌" and
            // text "New map view".
            change.split(" ", limit = 2)
        } else {
            // The whole change is kept as text when there is no leading emoji.
            listOf("\u2b50\ufe0f", change)
        }

        iconTextView.text = icon
        changeLogTextView.text = txt
    }

    // Any first character beyond Latin-1 is treated as an emoji
    private fun isEmoji(s: String) = s.first() > '\u00ff'
}
