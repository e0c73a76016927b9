/*
 * Binds Equipment bookmarks into the shared row holder of BookmarksArrayAdapter and picks a layout
 * by equipment type. Bike and park rows show live availability counters, while place rows and all
 * other types show a name and an address. Bike and park data arrive separately through setBikes
 * and setParks, which index them by id. Until a table is set, rows of that type show a progress
 * view; after that, each row looks up its own equipment id. setHideDetails suppresses both
 * counters and progress. None of the setters redraws anything, so rows change only when bindView
 * runs again.
 */
package net.garvotia.bookmarks.ui

import android.content.Context
import android.text.TextUtils
import android.view.View
import androidx.collection.LongSparseArray
import net.garvotia.R
import net.garvotia.bikes.data.model.Bike
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.parks.data.model.Park

class EquipmentBookmarkableAdapter
    : BookmarksArrayAdapter.BookmarkableAdapter<Equipment> {

    // When true, bike and park rows show neither a counter nor a progress view.
    private var hideDetails = false
    // Null means the data has not arrived yet, which differs from empty. An empty list still
    // yields a non-null table, and every bike row then falls through to the no-data branch.
    private var bikes: LongSparseArray<Bike>? = null
    private var parks: LongSparseArray<Park>? = null

    fun setHideDetails(hideDetails: Boolean) {
        this.hideDetails = hideDetails
    }

    fun setBikes(bikes: List<Bike>) {
        // A new table is built and swapped in whole; if two bikes share an id, the last one put
        // wins.
        val sparseArray = LongSparseArray<Bike>()
        for (bike in bikes) {
            sparseArray.put(bike.id, bike)
        }
        this.bikes = sparseArray
    }

    fun setParks(parks: List<Park>) {
        val sparseArray = LongSparseArray<Park>()
        for (park in parks) {
            sparseArray.put(park.id, park)
        }
        this.parks = sparseArray
    }

    override fun getGroupId(item: Equipment) = item.bookmarkableGroupId

    override fun bindView(context: Context, holder: BookmarksArrayAdapter.ViewHolder, item: Equipment) {
        holder.itemTitle.text = item.name
        // itemTime2 is hidden up front, and only the open-bike branch shows it again, so a
        // recycled holder never keeps a stale second counter.
        holder.itemTime2.visibility = View.GONE

        when (item.type) {
            Equipment.Type.TYPE_BIKE -> bindBike(holder, context, item)
            Equipment.Type.TYPE_PARK -> bindPark(holder, context, item)
            Equipment.Type.TYPE_PLACE -> bindPlace(holder, item)
            else -> bindDefault(holder, item)
        }
    }

    private fun bindBike(
        holder: BookmarksArrayAdapter.ViewHolder,
        context: Context,
        equipment: Equipment
    ) {
        holder.itemDescription.visibility = View.GONE
        holder.itemRoute.setBackgroundResource(R.drawable.ic_item_bike)
        holder.itemRoute.setRoute(null)

        if (!hideDetails) {
            // Show a progress indicator until the bikes are loaded
            bikes?.let { bindBike(holder, context, it.get(equipment.id)) } ?: run {
                holder.progressView.visibility = View.VISIBLE
                holder.itemTime.visibility = View.GONE
            }
        } else {
            holder.progressView.visibility = View.GONE
            holder.itemTime.visibility = View.GONE
        }
    }

    private fun bindBike(holder: BookmarksArrayAdapter.ViewHolder, context: Context, bike: Bike?) {
        holder.progressView.visibility = View.GONE
        val resources = context.resources

        // A null bike (no match in the table) has a null status and lands in the else branch. For
        // example, OPEN with 3 bikes and 5 stands shows "3" with the bikes plural and "5" with the
        // slots plural.
        when (bike?.status) {
            Bike.Status.OPEN -> {
                val freeBikesText = resources.getQuantityString(R.plurals.ui_bikes_remainingBikes, bike.bikes)
                val freeParksText = resources.getQuantityString(R.plurals.ui_bikes_remainingSlots, bike.stands)

                with(holder.itemTime) {
                    setTitle(bike.bikes.toString())
                    setSubtitle(freeBikesText)
                    visibility = View.VISIBLE
                }

                with(holder.itemTime2) {
                    setTitle(bike.stands.toString())
                    setSubtitle(freeParksText)
                    visibility = View.VISIBLE
                }
            }

            Bike.Status.CLOSED -> with(holder.itemTime) {
                setTitle("⛔️")
                setSubtitle(resources.getString(R.string.ui_bikes_status_closed))
                visibility = View.VISIBLE

                // A closed station has no counts, so only the first counter stays visible.
                holder.itemTime2.visibility = View.GONE
            }

            else -> with(holder.itemTime) {
                setTitle("⚠️")
                setSubtitle(resources.getString(R.string.ui_parks_noData_short))
                visibility = View.VISIBLE

                holder.itemTime2.visibility = View.GONE
            }
        }
    }

    private fun bindPark(
        holder: BookmarksArrayAdapter.ViewHolder,
        context: Context,
        equipment: Equipment
    ) {
        holder.itemRoute.setBackgroundResource(R.drawable.ic_item_park)
        holder.itemDescription.visibility = View.GONE

        if (!hideDetails) {
            // Show a progress indicator until the parks are loaded
            parks?.let { bindPark(holder, context, it.get(equipment.id)) } ?: run {
                holder.progressView.visibility = View.VISIBLE
                holder.itemTime.visibility = View.GONE
            }
        } else {
            holder.progressView.visibility = View.GONE
            holder.itemTime.visibility = View.GONE
        }
    }

    private fun bindPark(holder: BookmarksArrayAdapter.ViewHolder, context: Context, park: Park?) {
        holder.progressView.visibility = View.GONE
        // Parks have a single counter, so the second one is always hidden here.
        holder.itemTime2.visibility = View.GONE
        val resources = context.resources

        when (park?.status) {
            // Both open and subscriber-only parks show the free space count, using the same slots
            // plural as bikes.
            Park.Status.OPEN,
            Park.Status.SUBSCRIBERS -> with(holder.itemTime) {
                setTitle(park.spaces.toString())
                setSubtitle(resources.getQuantityString(R.plurals.ui_bikes_remainingSlots, park.spaces))
            }

            Park.Status.CLOSED -> with(holder.itemTime) {
                setTitle("⛔️")
                setSubtitle(resources.getString(R.string.ui_parks_status_closed))
            }

            else -> with(holder.itemTime) {
                setTitle("❓")
                setSubtitle(resources.getString(R.string.ui_parks_noData_short))
            }
        }
        // Every branch above fills itemTime, so it is made visible once after the when.
        holder.itemTime.visibility = View.VISIBLE
    }

    private fun bindPlace(holder: BookmarksArrayAdapter.ViewHolder, equipment: Equipment) {
        val placeName = equipment.name
        val placeAddress = equipment.address

        holder.itemRoute.setBackgroundResource(R.drawable.ic_item_place_favorite)
        holder.itemTitle.text = placeName
        // The address is hidden when it is null or empty, or when it only repeats the name, e.g.
        // name and address both equal to the same text.
        if (TextUtils.isEmpty(placeAddress) || placeAddress == placeName) {
            holder.itemDescription.text = null
            holder.itemDescription.visibility = View.GONE
        } else {
            holder.itemDescription.text = placeAddress
            holder.itemDescription.visibility = View.VISIBLE
        }
        // Place rows have no counter; itemTime2 was already hidden in bindView.
        holder.itemTime.visibility = View.GONE
    }

    private fun bindDefault(holder: BookmarksArrayAdapter.ViewHolder, equipment: Equipment) {
        val equipmentName = equipment.name
        val equipmentAddress = equipment.address

        // The icon comes from the equipment type, so unlisted types still get their own icon.
        holder.itemRoute.setBackgroundResource(equipment.type.iconContainedRes)
        holder.itemTitle.text = equipmentName
        if (TextUtils.isEmpty(equipmentAddress) || equipmentAddress == equipmentName) {
            holder.itemDescription.text = null
            holder.itemDescription.visibility = View.GONE
        } else {
            holder.itemDescription.text = equipmentAddress
            holder.itemDescription.visibility = View.VISIBLE
        }
        holder.itemTime.visibility = View.GONE
    }
}
