/*
 * Binds an itinerary search form's views to a Callback: the start and end fields, a swap button, a
 * list or planning toggle, and chips for time, transit modes, optimization and banned routes. User
 * actions are forwarded to the Callback. The owner pushes state back in through the update and set
 * methods, which only change the text, icons and checked state of these views. Before the first
 * draw, each address field records its on-screen Y so the swap button can animate the two fields
 * into each other's place. After a swap the two TextView references and their ids are exchanged,
 * so the start and end names follow the slot rather than the widget.
 */
package net.garvotia.itineraries.domain

import android.animation.TimeInterpolator
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.format.DateUtils
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.doOnPreDraw
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.chip.Chip
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.garvotia.R
import net.garvotia.core.data.model.LatLngExt
import net.garvotia.itineraries.data.model.OptimizeType
import net.garvotia.itineraries.data.model.TransitModes
import net.garvotia.itineraries.ui.RotateImageView
import net.garvotia.routes.data.model.Route
import timber.log.Timber

class ItineraryFormController(
    context: Context,
    view: View,
    private val callback: Callback,
) {

    /**
     * Used for dates that fall today; it follows the device's 12- or 24-hour setting.
     */
    private val timeFormat: DateFormat = android.text.format.DateFormat.getTimeFormat(context)
    /**
     * The "dMMM HH:mm" skeleton is reordered into the locale's preferred pattern, for dates on any
     * day other than today.
     */
    private val dateFormat = SimpleDateFormat(
        android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "dMMM HH:mm"),
        Locale.getDefault()
    )

    /**
     * Both icons must load, because the !! throws during construction if a drawable is missing.
     */
    private val myLocationDrawable =
        ContextCompat.getDrawable(context, R.drawable.ic_my_location_16dp)!!
    private val placeDrawable = ContextCompat.getDrawable(
        context,
        R.drawable.ic_place_16dp
    )!!

    /**
     * One interpolator is shared by both swap animations so the fields move in step.
     */
    private val switchInterpolator: TimeInterpolator = AccelerateDecelerateInterpolator()

    // Views
    private val dateTimeView: Chip
    private val modeSettingsView: Chip
    private val modeOptimizationView: Chip
    private val viewModeView: MaterialButtonToggleGroup
    private val banRoutesView: Chip
    /**
     * These are var so that switchAddresses can exchange them; init assigns both before anything
     * else reads them.
     */
    internal lateinit var startTextView: TextView
    internal lateinit var endTextView: TextView
    private val switchButton: RotateImageView

    /**
     * Each field starts with the place icon until updateStart or updateEnd reports a
     * current-location point.
     */
    private var startLeftDrawable: Drawable = placeDrawable
    private var endLeftDrawable: Drawable = placeDrawable

    /**
     * These are filled by doOnPreDraw and stay 0f until then, so a swap before the first draw
     * animates both fields toward Y 0.
     */
    internal var startTextViewY: Float = 0f
    internal var endTextViewY: Float = 0f

    enum class ViewMode {
        LIST,
        PLANNING,
    }

    init {
        // setCompoundDrawables draws nothing for a drawable without bounds, so both icons get
        // their intrinsic size once here.
        placeDrawable.setBounds(0, 0, placeDrawable.intrinsicWidth, placeDrawable.intrinsicHeight)
        myLocationDrawable.setBounds(
            0,
            0,
            myLocationDrawable.intrinsicWidth,
            myLocationDrawable.intrinsicHeight
        )

        // Views
        modeSettingsView = view.findViewById<Chip>(R.id.itineraryFormMode).apply {
            setOnClickListener { callback.onModeSettingsClick(it) }
        }
        modeOptimizationView = view.findViewById<Chip>(R.id.itineraryFormOptimization).apply {
            setOnClickListener { callback.onOptimizationModeClick(it) }
        }
        banRoutesView = view.findViewById<Chip>(R.id.itineraryFormBanRoutes).apply {
            setOnClickListener { callback.onBanRoutesClick(it) }
        }

        viewModeView = view.findViewById<MaterialButtonToggleGroup>(R.id.itineraryFormView).apply {
            // The group reports unchecks as well as checks, so only checks are forwarded; any id
            // other than the list button counts as PLANNING.
            addOnButtonCheckedListener { _, checkedId, isChecked ->
                if (isChecked) {
                    when (checkedId) {
                        R.id.itineraryFormView_list -> callback.onViewModeChanged(ViewMode.LIST)
                        else -> callback.onViewModeChanged(ViewMode.PLANNING)
                    }
                }
            }
        }
        startTextView = view.findViewById<TextView>(R.id.itineraryFormStart).apply {
            // Both fields share this handler, and the callback tells them apart by the passed
            // view's id, which follows the slot after a swap.
            setOnClickListener { callback.onRequestAddress(it) }
            doOnPreDraw {
                // Records y only once layout has given the view a height.
                if (startTextView.measuredHeight > 0) {
                    startTextViewY = startTextView.y
                }
            }
        }
        endTextView = view.findViewById<TextView>(R.id.itineraryFormEnd).apply {
            setOnClickListener { callback.onRequestAddress(it) }
            doOnPreDraw {
                if (endTextView.measuredHeight > 0) {
                    endTextViewY = endTextView.y
                }
            }
        }
        dateTimeView = view.findViewById<Chip>(R.id.itineraryFormTime).apply {
            setOnClickListener { callback.onDateTimeClick(it) }
        }
        switchButton = view.findViewById<RotateImageView>(R.id.itineraryFormReverse).apply {
            // The swap runs first so that the callback and animations start before the button's
            // rotation.
            setOnClickListener {
                switchAddresses()
                rotate()
            }
        }

        // Applies the initial place icons, since the layout's own drawables are replaced here.
        updateStartIcons()
        updateEndIcons()
    }

    fun updateStart(start: LatLngExt) {
        startTextView.text = start.label

        // A current-location point shows the my-location icon, and any other point shows the place
        // icon.
        startLeftDrawable = if (start.isCurrentLocation) {
            myLocationDrawable
        } else {
            placeDrawable
        }
        updateStartIcons()
    }

    fun updateEnd(end: LatLngExt) {
        endTextView.text = end.label

        endLeftDrawable = if (end.isCurrentLocation) {
            myLocationDrawable
        } else {
            placeDrawable
        }
        updateEndIcons()
    }

    private fun updateStartIcons() {
        startTextView.setCompoundDrawables(startLeftDrawable, null, null, null)
    }

    private fun updateEndIcons() {
        endTextView.setCompoundDrawables(endLeftDrawable, null, null, null)
    }

    /**
     * Checking a button goes through the listener set in init, so when the selection changes the
     * callback also receives this mode.
     */
    fun setViewMode(viewMode: ViewMode) {
        val id = when (viewMode) {
            ViewMode.LIST -> R.id.itineraryFormView_list
            ViewMode.PLANNING -> R.id.itineraryFormView_planning
        }
        viewModeView.check(id)
    }

    fun setTime(date: Date, isLast: Boolean, isArriveBy: Boolean, isNow: Boolean) {
        // The first true flag wins: isLast over isArriveBy over isNow. For example, isArriveBy and
        // isNow together give the arrive-by text.
        val stringRes = when {
            isLast -> R.string.ui_itineraries_datetime_last
            isArriveBy -> R.string.ui_itineraries_arriveByFormat
            isNow -> R.string.ui_itineraries_now
            else -> R.string.format_departure_at
        }
        // A date today shows only its time, such as 14:05; any other day also shows day and month.
        val formattedDate = if (DateUtils.isToday(date.time)) {
            timeFormat.format(date.time)
        } else {
            dateFormat.format(date.time)
        }
        // Every chosen string gets formattedDate as its single format argument.
        dateTimeView.text = dateTimeView.context.getString(stringRes, formattedDate)
        // The chip is checked and shows its icon whenever the time is not "now".
        dateTimeView.isChecked = !isNow
        dateTimeView.isChipIconVisible = dateTimeView.isChecked

    }

    private fun switchAddresses() {
        // The callback is told first, so the owner swaps its own data before the views move.
        callback.onSwitchAddresses()

        // Each field animates over 300 ms to the Y recorded for the other field.
        startTextView.animate()
            .y(endTextViewY)
            .setInterpolator(switchInterpolator)
            .setDuration(300L)
            .start()

        endTextView.animate()
            .y(startTextViewY)
            .setInterpolator(switchInterpolator)
            .setDuration(300L)
            .start()

        // After the references are exchanged, updateStart and updateEnd write to whichever view
        // now sits in each slot.
        val oldStart = startTextView
        startTextView = endTextView
        endTextView = oldStart

        startTextView.setHint(R.string.ui_itineraries_chooseStartingPoint)
        endTextView.setHint(R.string.ui_itineraries_chooseDestination)

        // Ids move with the slot, so a later onRequestAddress click identifies start or end by
        // position, not by the original widget.
        startTextView.id = R.id.itineraryFormStart
        endTextView.id = R.id.itineraryFormEnd
    }

    fun setTransitModes(transitModes: TransitModes) {
        Timber.d("setTransitModes $transitModes")
        val isAdvanced = !transitModes.isCommon()
        // The non-common branch always has at least one entry, since isCommon is false only when
        // bus and tram, rail or bike is set. For example, {BUS, TRAM, RAIL} gives the short label
        // with the chip unchecked, while {RAIL, BICYCLE_RENT} gives the train and bike labels
        // joined by ", ".
        val names = buildList {
            if (transitModes.isCommon()) {
                add(R.string.ui_itineraries_transportMode_short)
            } else {
                if (transitModes.isBusAndTram()) {
                    add(R.string.ui_itineraries_transportMode_common)
                }

                if (transitModes.isRail()) {
                    add(R.string.ui_itineraries_transportMode_train)
                }

                if (transitModes.isBike()) {
                    add(R.string.ui_itineraries_transportMode_bike)
                }
            }
        }
        modeSettingsView.text =
            names.joinToString(", ") { modeSettingsView.context.getString(it) }
        modeSettingsView.isChecked = isAdvanced
        modeSettingsView.isChipIconVisible = isAdvanced
    }

    fun setOptimizeType(optimizeType: OptimizeType) {
        Timber.d("setOptimizeType $optimizeType")

        // QUICK is the default, so its chip stays unchecked and shows no icon.
        val isNotDefault = optimizeType != OptimizeType.QUICK
        val stringId = when (optimizeType) {
            OptimizeType.QUICK -> R.string.ui_itineraries_optimizeType_quick
            OptimizeType.TRANSFERS -> R.string.ui_itineraries_optimizeType_transfers
            OptimizeType.WALK -> R.string.ui_itineraries_optimizeType_walk
            OptimizeType.WHEELCHAIR -> R.string.ui_itineraries_optimizeType_wheelchair
        }
        modeOptimizationView.setText(stringId)
        modeOptimizationView.isChecked = isNotDefault
        modeOptimizationView.isChipIconVisible = isNotDefault

    }

    fun setBannedRoutes(bannedRoutes: Set<Route>) {
        Timber.d("setBannedRoutes ${bannedRoutes.size}")
        // An empty set restores the prompt and the drop-down arrow, and it removes the clear
        // handler so the arrow no longer triggers onBanRoutesClearClick.
        if (bannedRoutes.isEmpty()) {
            banRoutesView.setText(R.string.ui_itineraries_transportMode_ban)
            banRoutesView.isChecked = false
            banRoutesView.isChipIconVisible = false
            banRoutesView.setCloseIconResource(R.drawable.ic_arrow_drop_down_black_24dp)
            banRoutesView.setOnCloseIconClickListener(null)
        } else {
            // The count picks the plural form and also fills the text; for example, 3 routes uses
            // the "other" form with 3.
            banRoutesView.text = banRoutesView.context.resources.getQuantityString(
                R.plurals.ui_itineraries_banRoutes_lines_avoid,
                bannedRoutes.size, bannedRoutes.size
            )
            banRoutesView.isChecked = true
            banRoutesView.isChipIconVisible = true
            banRoutesView.setCloseIconResource(R.drawable.ic_m3_chip_close)
            banRoutesView.setOnCloseIconClickListener {
                callback.onBanRoutesClearClick(it)
            }
        }
    }

    /**
     * Each click handler receives the clicked view; onSwitchAddresses and onViewModeChanged do
     * not.
     */
    interface Callback {
        fun onDateTimeClick(view: View)
        fun onModeSettingsClick(view: View)
        fun onOptimizationModeClick(view: View)
        fun onBanRoutesClick(view: View)
        fun onBanRoutesClearClick(view: View)
        fun onRequestAddress(view: View)
        fun onSwitchAddresses()
        fun onViewModeChanged(viewMode: ViewMode)
    }
}
