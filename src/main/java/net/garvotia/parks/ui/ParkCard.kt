/*
 * Shows a park's live availability for one piece of equipment. setEquipment stores the equipment,
 * and bindView finds the child views, wires the click handlers and starts loadParks once the
 * content is attached to a window. loadParks fetches every park in the background through execute
 * and picks the one whose id matches the equipment. bindPark then fills the two schedule views,
 * the status label and the contact fields, and reveals the content. The address, phone and website
 * handlers build geo, tel and web intents from the stored equipment.
 */
package net.garvotia.parks.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import net.garvotia.R
import net.garvotia.core.domain.execute
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.equipments.ui.EquipmentCard
import net.garvotia.parks.data.ParksRepository
import net.garvotia.parks.data.model.Park
import net.garvotia.schedules.ui.ScheduleView
import timber.log.Timber

class ParkCard(context: Context) : EquipmentCard(context, 0, R.layout.card_park) {
    private lateinit var spaceView: ScheduleView
    private lateinit var capacityView: ScheduleView
    private lateinit var statusView: TextView
    private lateinit var addressView: TextView
    private lateinit var phoneView: TextView
    private lateinit var websiteView: TextView
    private lateinit var detailsView: TextView

    private var equipment: Equipment? = null
    private val parksRepository = ParksRepository()

    /**
     * Only stores the value and triggers no load, so the equipment must be set before bindView
     * runs or loadParks is skipped there.
     */
    override fun setEquipment(equipment: Equipment?) {
        this.equipment = equipment
    }

    /**
     * The whole park list is fetched and searched by id. If nothing matches, bindPark gets null
     * and shows placeholders. Errors are only logged, so bindPark and showContent are not called.
     */
    internal fun loadParks() {
        execute(
            block = { parksRepository.getAll(context) },
            onSuccess = { parks ->
                val park = parks.find { equipment != null && it.id == equipment?.id }
                bindPark(park)
            },
            onError = { t -> Timber.e(t, "loadParks ${t.message}") }
        )
    }

    override fun bindView(context: Context, parent: View, contentView: ViewGroup) {
        with (contentView) {
            this@ParkCard.spaceView = findViewById(R.id.availablePlaces)
            this@ParkCard.capacityView = findViewById(R.id.totalPlaces)
            this@ParkCard.addressView = findViewById(R.id.address)
            this@ParkCard.phoneView = findViewById(R.id.phone)
            this@ParkCard.websiteView = findViewById(R.id.website)
            this@ParkCard.statusView = findViewById(R.id.status)
            this@ParkCard.detailsView = findViewById(R.id.details)
        }

        addressView.setOnClickListener { tryToGo() }
        phoneView.setOnClickListener { tryToCall() }
        websiteView.setOnClickListener { tryToBrowse() }

        val iconTintList = ColorStateList.valueOf(primaryColor)
        // All five text views get the same single-colour tint on their compound drawables.
        listOf(addressView, phoneView, websiteView, statusView, detailsView).forEach {
            TextViewCompat.setCompoundDrawableTintList(it, iconTintList)
        }

        // Parks are loaded once the content is attached to a window.
        if (!contentView.isAttachedToWindow) {
            // The listener removes itself on its first attach, so this path loads at most once.
            // Detaching does nothing.
            contentView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View?) {
                    contentView.removeOnAttachStateChangeListener(this)
                    if (equipment != null) {
                        loadParks()
                    }
                }

                override fun onViewDetachedFromWindow(v: View?) {
                }
            })
        } else {
            if (equipment != null) {
                loadParks()
            }
        }
    }

    private fun tryToGo() {
        val equipment = equipment ?: return
        try {
            // For example, latitude 48.1, longitude 11.5 and name Park A give
            // "geo:48.1,11.5?q=Park A". A missing map app is caught and only printed.
            val geoLocation = "geo:" + equipment.latitude + "," + equipment.longitude +
                    "?q=" + equipment.name
            val uri = Uri.parse(geoLocation)
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (ex: ActivityNotFoundException) {
            ex.printStackTrace()
        }

    }

    private fun tryToCall() {
        val equipment = equipment ?: return
        val phoneUri = "tel:" + equipment.phone
        try {
            val uri = Uri.parse(phoneUri)
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
            context.startActivity(Intent(Intent.ACTION_DIAL, uri))
        } catch (ex: ActivityNotFoundException) {
            ex.printStackTrace()
        }

    }

    private fun tryToBrowse() {
        val equipment = equipment ?: return
        try {
            val uri = Uri.parse(equipment.url)
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (ex: ActivityNotFoundException) {
            ex.printStackTrace()
        }

    }

    private fun bindPark(park: Park?) {
        val availablePlaces: String
        val totalPlaces: String
        val status = park?.status

        // status is null both when no park matched and when the park has no status, and both fall
        // to the else branch. In the first branch park is non-null because status was read from
        // it.
        when (status) {
            Park.Status.OPEN,
            Park.Status.SUBSCRIBERS -> {
                availablePlaces = park!!.spaces.toString()
                totalPlaces = park.capacity.toString()
            }
            Park.Status.CLOSED -> {
                availablePlaces = "\u26d4\ufe0f"
                totalPlaces = "\u26d4\ufe0f"
            }
            else -> {
                availablePlaces = "\u2753"
                totalPlaces = "\u2753"
            }
        }

        // OPEN also lands in else and gets the no-data text, but the next step hides the label for
        // OPEN.
        when (status) {
            Park.Status.SUBSCRIBERS -> statusView.setText(R.string.ui_parks_status_subscribers)
            Park.Status.CLOSED -> statusView.setText(R.string.ui_parks_status_closed)
            else -> statusView.setText(R.string.ui_error_noData)
        }

        statusView.visibility = if (status == Park.Status.OPEN) View.GONE else View.VISIBLE

        spaceView.setTitle(availablePlaces)
        capacityView.setTitle(totalPlaces)
        // The contact and detail fields come from the equipment, not the park. Each view is hidden
        // when its value is null or empty.
        setTextOrHide(addressView, equipment?.address)
        setTextOrHide(phoneView, equipment?.phone)
        setTextOrHide(websiteView, equipment?.url)
        setTextOrHide(detailsView, equipment?.details)

        // The content is only revealed once the fields are filled, and only on a successful load.
        showContent()
    }

    private fun setTextOrHide(view: TextView, value: CharSequence?) {
        // TextUtils.isEmpty is true for both null and a zero-length value.
        if (TextUtils.isEmpty(value)) {
            view.visibility = View.GONE
        } else {
            view.text = value
            view.visibility = View.VISIBLE
        }
    }
}
