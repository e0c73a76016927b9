/*
 * Shows traffic alerts as rows in a list with sticky section headers, and can also build single
 * rows on demand for other containers. Each row is inflated from a full or small layout. Its child
 * views are then cached as tags keyed by their own ids. bindView reads those tags back and fills
 * title, time, avatar, message, tag and, in the full layout only, the route icon. Optional
 * override colours set before binding are applied to every row bound afterwards. Header ids group
 * alerts by type and timing, and getHeaderView maps each id to a label string.
 */
package net.garvotia.alerts.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.RippleDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

import com.squareup.picasso.Picasso

import net.garvotia.R
import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.data.model.AlertEntity
import net.garvotia.alerts.domain.AlertFormatter
import net.garvotia.community.ui.AvatarDrawable
import net.garvotia.core.ui.CircleTransform
import net.garvotia.routes.ui.MultipleRoutesView

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter

/**
 * The small layout skips the icon and route area entirely, so the small layout does not need those
 * child views.
 */
open class TrafficsAdapter @JvmOverloads constructor(
    private val context: Context,
    private val smallLayout: Boolean = false,
) : BaseAdapter(), StickyListHeadersAdapter {

    /**
     * Null means the layout's own colours are kept. Once set, a colour is reapplied on every bind,
     * and there is no way to clear it again.
     */
    private var overrideTextPrimaryColor: Int? = null
    private var overrideTextSecondaryColor: Int? = null
    private var overrideHighlightColor: Int? = null

    private val alertFormatter: AlertFormatter
    private val layoutInflater: LayoutInflater
    private val picasso: Picasso

    /**
     * The adapter keeps whatever list is passed to setItems. Every position-based method indexes
     * straight into it.
     */
    private var items: List<Alert>

    init {
        alertFormatter = AlertFormatter(context)
        layoutInflater = LayoutInflater.from(context)
        picasso = Picasso.get()
        items = ArrayList(0)
    }

    fun setOverrideTextPrimaryColor(color: Int) {
        overrideTextPrimaryColor = color
    }

    fun setOverrideTextSecondaryColor(color: Int) {
        overrideTextSecondaryColor = color
    }

    fun setOverrideHighlightColor(color: Int) {
        overrideHighlightColor = color
    }

    /**
     * Holds the given list as is rather than copying it, then refreshes the list so headers and
     * rows are rebuilt.
     */
    fun setItems(items: List<Alert>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Alert {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getView(getItem(position), convertView, parent)
    }

    fun getView(item: Alert, convertView: View?, parent: ViewGroup?): View {
        var actualView = convertView
        // Only freshly inflated views get their child views cached as tags. A recycled view
        // already carries them from its first inflation.
        if (actualView == null) {
            actualView = layoutInflater.inflate(
                if (smallLayout) R.layout.list_item_traffic_small else R.layout.list_item_traffic,
                parent,
                false
            ).also {
                setTag(it, R.id.itemIcon)
                setTag(it, R.id.itemRoutes)
                setTag(it, R.id.itemTitle)
                setTag(it, R.id.itemTime)
                setTag(it, R.id.itemAvatar)
                setTag(it, R.id.itemMessage)
                setTag(it, R.id.itemSeeMore)
                setTag(it, R.id.itemTag)
                setTag(it, R.id.iconFrame)
            }
        }

        bindView(item, actualView!!)

        return actualView
    }

    override fun getHeaderId(position: Int): Long {
        return getHeaderId(getItem(position))
    }

    /**
     * An INSTANT alert is grouped by compareToToday: a positive result gives HEADER_COMING_UP (4),
     * zero gives HEADER_TODAY (1) and a negative result gives HEADER_PREVIOUSLY. A FORECAST alert
     * is either currently ongoing or coming up. Subclasses may return the other constants, which
     * getHeaderView also labels.
     */
    open fun getHeaderId(item: Alert): Long {
        return when (item.type) {
            Alert.Type.INSTANT -> {
                val compareToToday = item.compareToToday()
                when {
                    compareToToday > 0 -> HEADER_COMING_UP
                    compareToToday == 0 -> HEADER_TODAY
                    else -> HEADER_PREVIOUSLY
                }
            }
            Alert.Type.FORECAST -> {
                if (item.isOngoing) {
                    HEADER_CURRENTLY
                } else {
                    HEADER_COMING_UP
                }
            }
        }
    }

    override fun getHeaderView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getHeaderView(getItem(position), convertView, parent)
    }

    private fun getHeaderView(item: Alert, convertView: View?, parent: ViewGroup): View {
        val headerView = convertView ?: layoutInflater.inflate(
            R.layout.list_item_header_translucent,
            parent,
            false
        )

        // Any id outside the seven constants throws here. An override of getHeaderId must
        // therefore stay within them.
        val textRes = when (val headerId = getHeaderId(item)) {
            HEADER_TODAY -> R.string.ui_datetime_today
            HEADER_PREVIOUSLY -> R.string.ui_alerts_previously
            HEADER_CURRENTLY -> R.string.ui_traffic_currently
            HEADER_COMING_UP -> R.string.ui_alerts_comingUp
            HEADER_STARTING_TOMORROW -> R.string.ui_alerts_startingTomorrow
            HEADER_ENDING_TOMORROW -> R.string.ui_alerts_endingTomorrow
            HEADER_STARTING_ENDING_TOMORROW -> R.string.ui_alerts_takingPlaceTomorrow
            else -> throw IllegalStateException("Invalid header : '$headerId'.")
        }

        (headerView as TextView).text = headerView.getContext().getString(textRes)

        return headerView
    }

    /**
     * Expects a view produced by getView, because every child is fetched from the tags set there
     * rather than looked up again.
     */
    protected fun bindView(
        alert: Alert, convertView: View
    ) {
        if (!smallLayout) {
            val itemIcon = convertView.getTag(R.id.itemIcon) as ImageView
            val itemRoutes = convertView.getTag(R.id.itemRoutes) as MultipleRoutesView
            val itemIconFrame = convertView.getTag(R.id.iconFrame) as ViewGroup
            bindIcon(alert, itemIcon, itemRoutes, itemIconFrame)
        }

        val itemTitle = convertView.getTag(R.id.itemTitle) as TextView
        val itemTime = convertView.getTag(R.id.itemTime) as TextView
        val itemAvatar = convertView.getTag(R.id.itemAvatar) as ImageView
        val itemMessage = convertView.getTag(R.id.itemMessage) as TextView
        val itemSeeMore = convertView.getTag(R.id.itemSeeMore) as TextView
        val itemTag = convertView.getTag(R.id.itemTag) as TextView

        // Colours are applied only when an override exists. Without one, a view keeps whatever
        // colour it already had.
        overrideTextPrimaryColor?.let { textPrimaryColor ->
            itemTitle.setTextColor(textPrimaryColor)
            itemMessage.setTextColor(textPrimaryColor)
            itemSeeMore.setTextColor(textPrimaryColor)
        }
        overrideTextSecondaryColor?.let { textSecondaryColor ->
            itemTime.setTextColor(textSecondaryColor)
        }
        // The highlight is applied only when the row background is a RippleDrawable. Any other
        // background is left untouched.
        overrideHighlightColor?.let { highlightColor ->
            (convertView.background as? RippleDrawable)?.setColor(ColorStateList.valueOf(highlightColor))
        }

        bindTitle(alert, itemTitle)
        bindTime(alert, itemTime)
        bindAvatar(alert, itemAvatar)
        bindMessage(alert, itemMessage, itemSeeMore)
        bindTag(alert, itemTag)
    }

    private fun bindIcon(
        alert: Alert, itemIcon: ImageView, itemRoutes: MultipleRoutesView, itemIconFrame: ViewGroup,
    ) {
        if (smallLayout) {
            return
        }

        bindRoute(alert, itemIcon, itemRoutes)
    }

    private fun bindAvatar(alert: Alert, itemAvatar: ImageView) {
        itemAvatar.isVisible = true
        // A non-empty picture URL is loaded as a circle, with the traffic drawable shown if
        // loading fails.
        if (!alert.sourcePicture.isNullOrEmpty()) {
            picasso.load(alert.sourcePicture)
                .transform(CircleTransform())
                .error(R.drawable.notification_traffic)
                .fit()
                .into(itemAvatar)
        } else {
            // Cancelling any pending load for this view stops an earlier row's picture from
            // replacing this avatar once the view is recycled.
            picasso.cancelRequest(itemAvatar)
            itemAvatar.setImageDrawable(AvatarDrawable(context, alert.userAvatar ?: 0))
        }
    }

    private fun bindTitle(alert: Alert, itemTitle: TextView) {
        itemTitle.text = alertFormatter.formatTitle(alert)
    }

    private fun bindTime(alert: Alert, itemTime: TextView) {
        itemTime.text = alertFormatter.formatDateTimeAndSource(alert)
    }

    private fun bindMessage(
        alert: Alert, itemMessage: TextView, itemSeeMore: View
    ) {
        // A non-null summary wins over the formatted message. The "see more" view shows only for a
        // non-empty summary. For example, with a null summary and a formatted message "Delays",
        // the message is shown and "see more" is hidden. With an empty summary, both are hidden.
        val message = alert.summary ?: alertFormatter.formatMessage(alert)

        itemSeeMore.isVisible = !alert.summary.isNullOrEmpty()
        message.isNullOrEmpty().run {
            itemMessage.isVisible = !this
            if (!this) {
                itemMessage.text = message
            }
        }
    }

    private fun bindRoute(
        alert: Alert, itemIcon: ImageView, itemRoutes: MultipleRoutesView
    ) {
        // With targets, the generic icon is hidden and bindRoutes makes the route view visible
        // again with the alert's entities. Otherwise only the generic traffic icon shows.
        if (alert.hasTargets()) {
            itemIcon.isVisible = false
            itemRoutes.isVisible = false
            bindRoutes(alert.entities!!, itemRoutes)
        } else {
            itemIcon.isVisible = true
            itemRoutes.isVisible = false
            itemIcon.setImageResource(R.drawable.notification_traffic)
        }
    }

    private fun bindRoutes(list: List<AlertEntity>, routes: MultipleRoutesView) {
        routes.isVisible = true
        routes.targets = list
    }

    private fun bindTag(alert: Alert, itemTag: TextView) {
        // The tag is shown only when it exists and is not MISC. Its background tint and text
        // colour come from the tag's own colour resources.
        val tagVisible = alert.tag?.let { tag ->
            tag.takeIf { it != Alert.Tag.MISC }?.let {
                val backgroundColor = ContextCompat.getColor(context, it.backgroundColor)
                val textColor = ContextCompat.getColor(context, it.foregroundColor)

                itemTag.setText(it.titleResId)
                itemTag.backgroundTintList = ColorStateList.valueOf(backgroundColor)
                itemTag.setTextColor(textColor)
                itemTag.isVisible = true
                true
            }

        } ?: false

        // This line decides the final visibility, so a recycled view that showed a tag is hidden
        // again for a null or MISC tag.
        itemTag.isVisible = tagVisible
    }

    companion object {
        const val HEADER_TODAY = 1L
        const val HEADER_PREVIOUSLY = 2L
        const val HEADER_CURRENTLY = 3L
        const val HEADER_COMING_UP = 4L
        const val HEADER_STARTING_TOMORROW = 5L
        const val HEADER_ENDING_TOMORROW = 6L
        const val HEADER_STARTING_ENDING_TOMORROW = 7L

        // Keeps the child view with the given id as a tag of the item view.
        private fun setTag(view: View, id: Int) {
            // Ids missing from the inflated layout set no tag at all.
            view.findViewById<View?>(id)?.also {
                view.setTag(id, it)
            }
        }
    }
}
