/*
 * Shows the ongoing traffic alerts for one stop's route and direction inside a card, with an
 * action for commenting on traffic. bindView keeps the container and hides the card. Loading then
 * happens on every resume and whenever the alerts repository reports a change. Each load queries
 * the repository and turns the results into small rows through TrafficsAdapter. It reuses child
 * views already in the container, trims the extra ones, and shows the card only when at least one
 * row remains. setStop must be called before any load, because the query reads the stop's route
 * and direction codes.
 */
package net.garvotia.alerts.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import net.garvotia.R
import net.garvotia.alerts.data.AlertsRepository
import net.garvotia.alerts.data.model.Alert
import net.garvotia.core.domain.execute
import net.garvotia.core.ui.Card
import net.garvotia.stops.data.model.Stop

import timber.log.Timber

class TrafficsCard(context: Context) : Card(
    context, R.string.ui_nav_traffic_information, R.layout.card_trafic
) {

    interface Callback {
        fun onShowAlertDetails(alert: Alert)
        fun onComment()
    }

    /**
     * Reposting to the main looper makes load, which touches views, run on the main thread
     * whatever thread the repository notifies from.
     */
    private val trafficListener: AlertsRepository.Listener = object : AlertsRepository.Listener {
        override fun onAlertUpdated() {
            Timber.d("onTrafficUpdated")
            Handler(Looper.getMainLooper()).post {
                load()
            }
        }
    }

    /**
     * The listener is registered at construction and removed only in onDestroy.
     */
    private val alertsRepository = AlertsRepository().apply {
        register(trafficListener)
    }

    @SuppressLint("StaticFieldLeak")
    override var context: Context = super.context
    private var stop: Stop? = null
    private var root: ViewGroup? = null
    private var callback: Callback? = null

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    fun setStop(stop: Stop?) {
        this.stop = stop
    }

    override fun onResume() {
        Timber.d("onResume")
        super.onResume()
        load()
    }

    override fun onDestroy() {
        Timber.d("onDestroy")
        alertsRepository.unregister(trafficListener)
        super.onDestroy()
    }

    override fun bindView(
        context: Context, base: View, view: ViewGroup
    ) {
        Timber.d("bindView")

        root = view

        (view as LinearLayout).dividerDrawable.mutate().also {
            (it as GradientDrawable).setColor(surfaceContainerColor)
        }

        // The card stays hidden until a load produces at least one row.
        hideCard()
        showMoreAction(R.string.ui_comment_on_traffic) {
            callback?.onComment()
        }
    }

    private fun load() {
        Timber.d("load")

        showLoader()

        execute(
            {
                // Throws if no stop has been set. The success callback likewise needs root, which
                // is set by bindView.
                alertsRepository.getByRouteAndOngoing(stop!!.routeCode, stop!!.directionCode)
            }, { items ->
                Timber.d("onSuccess")

                val adapter = TrafficsAdapter(context, true).apply {
                    setOverrideTextPrimaryColor(textPrimaryColor)
                    setOverrideTextSecondaryColor(textSecondaryColor)
                    setOverrideHighlightColor(highlightColor)
                }

                // With 5 children and 3 items, indices 4, 3 and 2 are removed, leaving 2 children,
                // so a new view is inflated for index 2. With 0 items the range ends at -1, where
                // getChildAt returns null and the check skips it.
                if (root!!.childCount > items.size) {
                    for (index in root!!.childCount - 1 downTo items.size - 1) {
                        if (root!!.getChildAt(index) != null) {
                            root!!.removeViewAt(index)
                        }
                    }
                }

                for ((index, item) in items.withIndex()) {
                    // Existing children are passed back as recycled views. When index equals the
                    // child count, getChildAt returns null and a new row is inflated.
                    val childAt = if (root!!.childCount >= index) root!!.getChildAt(index) else null
                    val view = adapter.getView(item, childAt, root)
                    // The listener is reset on every load, so a reused row always opens its
                    // current alert.
                    view.setOnClickListener {
                        callback?.onShowAlertDetails(item)
                    }
                    // Only freshly inflated rows lack a parent. Reused children are already in
                    // root.
                    if (view.parent == null) root!!.addView(view)
                }

                if (root!!.childCount > 0) {
                    showCard()
                    showContent()
                } else {
                    hideCard()
                }
            }, { error ->
                Timber.e(error, "onError " + error.message)
            }
        )
    }
}
