/*
 * Card of a bike station. When its content view is first attached to a window, it fetches all
 * stations from the repository and picks the one whose id matches the equipment. It then fills the
 * counts, status and contact rows. setEquipment must be called before that first attach, or
 * nothing loads and the content is never shown. A load failure shows the same unknown state as a
 * station that isn't found.
 */
package net.garvotia.bikes.ui

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import net.garvotia.R
import net.garvotia.bikes.data.BikesRepository
import net.garvotia.bikes.data.model.Bike
import net.garvotia.core.domain.execute
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.equipments.ui.EquipmentCard
import timber.log.Timber

/**
 * Card of a bike station on the equipment screen: its free bikes and free stands from the bikes
 * repository, then its address, phone, website and details, as ParkCard does for a park.
 */
class BikeCard(context: Context) : EquipmentCard(context, 0, R.layout.card_bike) {
    private lateinit var bikesView: TextView
    private lateinit var standsView: TextView
    private lateinit var statusView: TextView
    private lateinit var addressView: TextView
    private lateinit var phoneView: TextView
    private lateinit var websiteView: TextView
    private lateinit var detailsView: TextView

    /**
     * Set by setEquipment; read by the attach listener, by loadBikes and by bindBike.
     */
    private var equipment: Equipment? = null
    private val bikesRepository = BikesRepository()

    override fun setEquipment(equipment: Equipment?) {
        this.equipment = equipment
    }

    override fun bindView(context: Context, parent: View, contentView: ViewGroup) {
        bikesView = contentView.findViewById(R.id.availableBikes)
        standsView = contentView.findViewById(R.id.availableStands)
        statusView = contentView.findViewById(R.id.status)
        addressView = contentView.findViewById(R.id.address)
        phoneView = contentView.findViewById(R.id.phone)
        websiteView = contentView.findViewById(R.id.website)
        detailsView = contentView.findViewById(R.id.details)

        // Loading waits for attachment instead of starting in bindView. The listener removes
        // itself on the first attach, so a later detach and reattach loads nothing.
        contentView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                contentView.removeOnAttachStateChangeListener(this)
                // With no equipment, bindBike never runs, so showContent is never called.
                if (equipment != null) loadBikes()
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    /**
     * Fetches every station and searches them one by one. If no station has the equipment's id,
     * find returns null and the card shows the no-data state.
     */
    private fun loadBikes() {
        execute(
            block = { bikesRepository.getAll(context) },
            onSuccess = { bikes -> bindBike(bikes.find { it.id == equipment?.id }) },
            onError = { t ->
                Timber.e(t, "loadBikes ${t.message}")
                bindBike(null)
            }
        )
    }

    private fun bindBike(bike: Bike?) {
        val resources = context.resources
        when (bike?.status) {
            Bike.Status.OPEN -> {
                // The plural form follows each count: with 1 bike the bike plural resource is
                // asked for quantity 1, and with 5 stands the stand plural is asked for quantity
                // 5.
                bikesView.text = "${bike.bikes} ${resources.getQuantityString(R.plurals.ui_bikes_remainingBikes, bike.bikes)}"
                standsView.text = "${bike.stands} ${resources.getQuantityString(R.plurals.ui_bikes_remainingSlots, bike.stands)}"
                statusView.visibility = View.GONE
            }
            Bike.Status.CLOSED -> {
                bikesView.text = "\u26d4\ufe0f"
                standsView.text = "\u26d4\ufe0f"
                statusView.setText(R.string.ui_bikes_status_closed)
                statusView.visibility = View.VISIBLE
            }
            else -> {
                bikesView.text = "\u2753"
                standsView.text = "\u2753"
                statusView.setText(R.string.ui_parks_noData_short)
                statusView.visibility = View.VISIBLE
            }
        }

        // Contact rows come from the equipment, not from the station data, so they appear even
        // when the station is unknown.
        setTextOrHide(addressView, equipment?.address)
        setTextOrHide(phoneView, equipment?.phone)
        setTextOrHide(websiteView, equipment?.url)
        setTextOrHide(detailsView, equipment?.details)

        showContent()
    }

    /**
     * Hides the row when the text is null or empty.
     */
    private fun setTextOrHide(view: TextView, value: CharSequence?) {
        view.text = value
        view.visibility = if (TextUtils.isEmpty(value)) View.GONE else View.VISIBLE
    }
}
