/*
 * A card that shows an equipment's address, phone, website and details, hiding each field that is
 * null or empty. setEquipment only stores the item, while bindView looks up the text views, wires
 * tap handlers and fills them. The equipment must therefore be set before binding for it to
 * appear. Taps hand the stored item to a map, dialer or browser app through intents.
 */
package net.garvotia.equipments.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import net.garvotia.R
import net.garvotia.equipments.data.model.Equipment

class DefaultEquipmentCard(context: Context) : EquipmentCard(context, 0, R.layout.card_default) {

    private lateinit var addressView: TextView
    private lateinit var phoneView: TextView
    private lateinit var websiteView: TextView
    private lateinit var detailsView: TextView
    /**
     * Null until setEquipment is called. While it stays null, all four fields are hidden and taps
     * do nothing.
     */
    private var equipment: Equipment? = null

    override fun setEquipment(equipment: Equipment?) {
        this.equipment = equipment
    }

    override fun bindView(context: Context, parent: View, contentView: ViewGroup) {
        addressView = contentView.findViewById(R.id.address)
        phoneView = contentView.findViewById(R.id.phone)
        websiteView = contentView.findViewById(R.id.website)
        detailsView = contentView.findViewById(R.id.details)

        addressView.setOnClickListener {
            tryToGo()
        }
        phoneView.setOnClickListener {
            tryToCall()
        }
        websiteView.setOnClickListener {
            tryToBrowse()
        }

        // Fills the views from whatever equipment was stored before this point, since setEquipment
        // itself never rebinds.
        bindEquipment(equipment)
    }

    private fun tryToGo() {
        equipment?.let {
            try {
                // Builds a geo URI at the coordinates with the name as the search query. For
                // example, latitude 48.1, longitude 11.5 and name Pool give geo:48.1,11.5?q=Pool.
                val uri = Uri.parse("geo:" + it.latitude + "," + it.longitude
                        + "?q=" + it.name)
                context.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }

        }
    }

    private fun tryToCall() {
        equipment?.let {
            try {
                val uri = Uri.parse("tel:" + it.phone)
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call.
                context.startActivity(Intent(Intent.ACTION_DIAL, uri))
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }

        }
    }

    private fun tryToBrowse() {
        equipment?.let {
            try {
                val uri = Uri.parse(it.url)
                context.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }

        }
    }

    private fun bindEquipment(equipment: Equipment?) {
        setTextOrHide(addressView, equipment?.address)
        setTextOrHide(phoneView, equipment?.phone)
        setTextOrHide(websiteView, equipment?.url)
        setTextOrHide(detailsView, equipment?.details)
        showContent()
    }

    private fun setTextOrHide(view: TextView, sequence: CharSequence?) {
        // TextUtils.isEmpty treats null and zero-length text alike, so a missing phone and an
        // empty url both hide their rows.
        if (TextUtils.isEmpty(sequence)) {
            view.visibility = View.GONE
        } else {
            view.text = sequence
            view.visibility = View.VISIBLE
        }
    }
}
