/*
 * Shows one Equipment taken from the launching intent: its name as the title, a coloured map
 * marker, a details fragment in the bottom sheet, and a bookmark toggle on the floating button and
 * on a menu item. onCreate must set equipment before onPostCreate, which builds the repository,
 * palette, marker, icons and fragment, then reads the stored bookmark state. The isBookmarked
 * field is shared by the icon update and onPrepareOptionsMenu. A new bookmark opens a group
 * dialog, whose choices come back through assignWithGroups.
 */
package net.garvotia.equipments.ui

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.MarkerOptions
import net.garvotia.R
import net.garvotia.bookmarks.data.BookmarksRepository
import net.garvotia.core.domain.execute
import net.garvotia.core.domain.CrashlyticsUtils
import net.garvotia.core.domain.FirebaseEvents
import net.garvotia.core.domain.MapUtils
import net.garvotia.core.domain.RouteColorPalette
import net.garvotia.core.ui.MapViewBaseActivity
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.home.ui.MainActivity
import net.garvotia.settings.ui.GroupDialogFragment
import timber.log.Timber

class EquipmentActivity : MapViewBaseActivity(),
    GroupDialogFragment.Callback<Equipment> {

    /**
     * Set from the intent extra in onCreate and read by onPostCreate and the bookmark calls, so
     * none of them may run before it is set.
     */
    lateinit var equipment: Equipment
    /**
     * Created in onPostCreate, so bookmark calls must come after that step.
     */
    lateinit var bookmarksRepository: BookmarksRepository

    /**
     * Last known bookmark state, which drives both the floating button image and the menu icon.
     */
    private var isBookmarked: Boolean = false
    /**
     * Both drawables are mutated so that changes to them don't affect other users of the same
     * resource.
     */
    private lateinit var drawableFavorite: Drawable
    private lateinit var drawableNotFavorite: Drawable

    companion object {
        private const val EXTRA_EQUIPMENT = "EquipmentActivity.EXTRA_EQUIPMENT"

        /**
         * The Equipment is stored as a Parcelable extra under EXTRA_EQUIPMENT, which onCreate
         * reads back.
         */
        @JvmStatic
        fun create(
            context: Context,
            equipment: Equipment
        ): Intent = Intent(context, EquipmentActivity::class.java).apply {
            putExtra(EXTRA_EQUIPMENT, equipment)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without the extra there is nothing to show, so the activity finishes and returns before
        // equipment is assigned.
        val equipment: Equipment = intent?.getParcelableExtra(EXTRA_EQUIPMENT) ?: run {
            finish()
            return
        }
        this.equipment = equipment
        title = equipment.name
        hideProgressBar()

        FirebaseEvents.logParkView(equipment)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menuInflater.inflate(R.menu.activity_equipment, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.menuBookmark).apply {
            // The menu item is hidden unless isLandscape() returns true.
            isVisible = isLandscape()
            setIcon(if (isBookmarked) R.drawable.ic_favorite_24dp else R.drawable.ic_favorite_outline)
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menuBookmark -> {
                toggleBookmark()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }

    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        bookmarksRepository = BookmarksRepository()

        // The palette derived from the equipment type's colour tints the bottom sheet, the marker
        // and the floating button.
        val equipmentColor = ContextCompat.getColor(this, equipment.type.colorRes)
        val colorPalette = RouteColorPalette.of(this, equipmentColor)
        setBottomSheetTint(colorPalette.surfaceContainer)

        // Marker
        MapUtils
            .createEquipmentMarker(this, equipmentColor)
            .let { MarkerOptions().icon(it) }
            .let { it.position(equipment.position) }
            .also { setMarker(it) }

        // Icons
        drawableFavorite = ContextCompat.getDrawable(
            this,
            R.drawable.ic_favorite_24dp
        )!!.mutate()
        drawableNotFavorite = ContextCompat.getDrawable(
            this,
            R.drawable.ic_favorite_outline
        )!!.mutate()

        // Details
        val tag = "EquipmentDetailsFragment"
        // The tag lookup avoids adding a second details fragment when the fragment manager has
        // restored the old one after recreation.
        if (supportFragmentManager.findFragmentByTag(tag) == null) {
            val fragment = EquipmentFragment.create(equipment)

            supportFragmentManager
                .beginTransaction()
                .add(R.id.bottomSheet, fragment, tag)
                .commit()
        }

        floatingActionButton?.run {
            show()
            setOnClickListener {
                toggleBookmark()
            }

            setRippleColor(colorPalette.highlight)
            backgroundTintList = ColorStateList.valueOf(colorPalette.surfaceBright)
            imageTintList = ColorStateList.valueOf(colorPalette.primary)
        }

        execute(
            block = { bookmarksRepository.isBookmarked(equipment) },
            onSuccess = { isBookmarked ->
                updateBookmarkIcon(isBookmarked)
                invalidateOptionsMenu()
            }
        )
    }

    /**
     * The state is stored before the menu is invalidated, so onPrepareOptionsMenu picks the
     * matching icon.
     */
    private fun updateBookmarkIcon(isBookmarked: Boolean) {
        this.isBookmarked = isBookmarked
        invalidateOptionsMenu()
        floatingActionButton?.apply {
            setImageDrawable(
                if (isBookmarked) {
                    drawableFavorite
                } else {
                    drawableNotFavorite
                }
            )
        }
    }

    /**
     * The repository returns the state after toggling. Only a switch to bookmarked opens the group
     * dialog; unbookmarking just updates the icons.
     */
    private fun toggleBookmark() {
        Timber.d("toggleBookmark")
        execute(
            block = { bookmarksRepository.toggleBookmark(this, equipment) },
            onSuccess = { isBookmarked ->
                updateBookmarkIcon(isBookmarked)
                invalidateOptionsMenu()

                if (isBookmarked) {
                    askForGroup(equipment)
                }
            }
        )
    }

    /**
     * Up navigation goes to MainActivity, whatever screen opened this one.
     */
    override fun getParentActivityIntent(): Intent {
        return Intent(this, MainActivity::class.java)
    }

    private fun askForGroup(equipment: Equipment) {
        // A null dialog shows nothing, and build errors are logged to Timber and Crashlytics
        // instead of being thrown.
        execute(
            block = {
                GroupDialogFragment.Builder<Equipment>(
                    titleResId = R.string.ui_groups_assign_title,
                    positiveButtonResId = R.string.ui_groups_assign_positive,
                    negativeButtonResId = R.string.ui_groups_assign_negative,
                    items = listOf(equipment),
                ).build(this)
            },
            onSuccess = { dialog ->
                dialog?.show(supportFragmentManager, "GroupDialogFragment")
            },
            onError = { throwable ->
                Timber.e(throwable, "askForGroup ${throwable.message}")
                CrashlyticsUtils.logException(throwable)
            },
        )
    }

    override fun assignWithGroups(
        items: List<Equipment>,
        groupIds: LongArray,
        selectState: BooleanArray,
    ) {
        Timber.d("assignWithGroups $items ${groupIds.contentToString()} ${selectState.contentToString()}")
        // selectState is indexed alongside groupIds. For example, with groupIds [4, 7] and
        // selectState [true, false], only group 4 is assigned to the equipment field; items is
        // only logged.
        execute(
            block = {
                groupIds.indices.forEach { index ->
                    if (selectState[index]) {
                        bookmarksRepository.assignGroup(this, equipment, groupIds[index])
                    }
                }
            },
            onSuccess = {},
        )
    }
}
