/*
 * Starts each settings screen under Robolectric with the intent the settings use and checks what
 * it lists, stores or switches. Data is seeded first through the same gateways and PrefUtils the
 * screens read. Then the activity is built, and idleUntil gives its background loading time before
 * the RecyclerView or ListView is read. The time-slot tests depend on the display mode in
 * preferences: commute mode lists the stored slots, while with no mode stored the empty view
 * shows. Night mode is checked through the ListPreference's change listener and
 * AppCompatDelegate's default mode.
 */
package net.garvotia.settings

import android.content.Context
import android.content.DialogInterface
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.ListPreference
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import net.garvotia.HostRunner
import net.garvotia.R
import net.garvotia.waitFor
import net.garvotia.bookmarks.data.database.EquipmentsDatabaseGateway
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.settings.data.PrefUtils
import net.garvotia.settings.data.database.GroupsDatabaseGateway
import net.garvotia.settings.data.file.CommuteTimeFileGateway
import net.garvotia.settings.data.model.NotificationDisplayMode
import net.garvotia.settings.data.model.TimeSlot
import net.garvotia.settings.domain.SettingsFragment
import net.garvotia.settings.ui.GroupsActivity
import net.garvotia.settings.ui.NotificationTimeSlotsActivity
import net.garvotia.settings.ui.PlacesManagerActivity
import net.garvotia.settings.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Groups, time slots, places and night mode, each from its screen as the settings start it. */
@RunWith(HostRunner::class)
class SettingsScreensTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** Runs the main looper while the screen's background work ends, until [done] or 5 s. */
    private fun idleUntil(done: () -> Boolean) {
        // The first idle runs work posted during setup before waitFor starts polling.
        ShadowLooper.idleMainLooper()
        waitFor(5_000, done)
    }

    /**
     * Reads only the rows laid out at this moment, not every adapter item, and a row without [id]
     * throws.
     */
    private fun RecyclerView.texts(id: Int) =
        (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }

    @Test
    fun addsAGroupFromTheAddScreen() {
        // createWithAdd opens the name dialog at start, so after setup it is the latest dialog
        // shown.
        val activity = Robolectric.buildActivity(GroupsActivity::class.java, GroupsActivity.createWithAdd(context)).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(android.R.id.input)!!.setText("Work")
        // The positive button saves the name; the row shows up later, hence the polling that
        // follows.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val list = activity.findViewById<RecyclerView>(android.R.id.list)
        idleUntil { "Work" in list.texts(android.R.id.text1) }
        assertTrue("Work" in list.texts(android.R.id.text1))
        // The gateway is read as well, so the group must be stored and not only shown.
        assertTrue(GroupsDatabaseGateway().getGroups().any { it.name == "Work" })
    }

    @Test
    fun listsTheStoredTimeSlotsInCommuteMode() {
        // Taking the second value as minutes of the day, 1080 is 18:00 and 510 is 8:30. They are
        // written out of order so that the sort is what puts 8:30 first.
        CommuteTimeFileGateway().write(context, listOf(TimeSlot(62, 1080), TimeSlot(62, 510)))
        // Commute mode makes the screen list the stored slots and decides which radio button is
        // checked below.
        PrefUtils.setTrafficNotificationDisplayMode(context, NotificationDisplayMode.COMMUTE)

        val activity = Robolectric.buildActivity(NotificationTimeSlotsActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(android.R.id.list)
        // itemCount counts every adapter item, laid out or not.
        idleUntil { list.adapter!!.itemCount == 2 }
        assertEquals(2, list.adapter!!.itemCount)
        // Sorted by time: the 08:30 slot comes first.
        assertTrue(list.texts(android.R.id.text1)[0].startsWith("8:30"))
        assertTrue(activity.findViewById<RadioButton>(R.id.displayMode_commute).isChecked)
    }

    @Test
    fun editingAnEveningSlotOnA12HourClockKeepsItsTime() {
        // Switches the system time setting to a 12-hour clock, which the row's time text follows.
        Settings.System.putString(context.contentResolver, Settings.System.TIME_12_24, "12")
        // 1410 minutes is 23:30, which a 12-hour clock shows as 11:30; that is the text checked
        // after saving.
        CommuteTimeFileGateway().write(context, listOf(TimeSlot(62, 1410)))
        PrefUtils.setTrafficNotificationDisplayMode(context, NotificationDisplayMode.COMMUTE)

        val activity = Robolectric.buildActivity(NotificationTimeSlotsActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(android.R.id.list)
        idleUntil { list.adapter!!.itemCount == 1 }
        // A frame passes, and the list lays out its row.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        // The click opens CommuteTimeBottomSheetFragment, and idling commits it so the tag lookup
        // finds it.
        list.getChildAt(0).performClick()
        ShadowLooper.idleMainLooper()
        val sheet = activity.supportFragmentManager.findFragmentByTag("CommuteTimeBottomSheetFragment")!!
        // button1 saves the sheet without touching its time, so the row must still show the same
        // slot.
        sheet.requireView().findViewById<View>(android.R.id.button1).performClick()

        // 100 ms lets the list rebind its row after the save.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        val shown = list.texts(android.R.id.text1).single()
        // The shown text is the assertion's message, so a failure prints what was actually
        // displayed.
        assertTrue(shown, shown.startsWith("11:30"))
    }

    @Test
    fun noTimeSlotShowsTheEmptyViewInAlwaysMode() {
        // No slot written and no mode stored: the screen runs on its defaults.
        val activity = Robolectric.buildActivity(NotificationTimeSlotsActivity::class.java).setup().get()
        val empty = activity.findViewById<View>(android.R.id.empty)
        idleUntil { empty.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, empty.visibility)
        assertTrue(activity.findViewById<RadioButton>(R.id.displayMode_always).isChecked)
    }

    @Test
    fun listsTheUsersPlaces() {
        val places = EquipmentsDatabaseGateway()
        val id = places.getNewId(Equipment.Type.TYPE_PLACE)
        places.insert(Equipment(id, Equipment.Type.TYPE_PLACE, "Home", 45.0, 5.0, normalizedName = "home", address = "1 Main Street"))

        val activity = Robolectric.buildActivity(PlacesManagerActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(android.R.id.list)
        // The elvis binds tighter than the comparison, so this reads (count ?: 0) > 0 and a null
        // adapter counts as empty.
        idleUntil { list.adapter?.count ?: 0 > 0 }
        // getView with no recycled view gives a fresh row, read without the ListView having to lay
        // it out.
        val row = list.adapter.getView(0, null, list)
        assertEquals("Home", row.findViewById<TextView>(R.id.itemTitle).text.toString())
        assertEquals("1 Main Street", row.findViewById<TextView>(R.id.itemDescription).text.toString())
    }

    @Test
    fun choosingDarkAppliesTheNightMode() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val fragment = activity.supportFragmentManager.findFragmentByTag("SettingsFragment") as SettingsFragment
        val nightMode = fragment.findPreference<ListPreference>(activity.getString(R.string.settings_nightMode))!!

        // callChangeListener returns the listener's verdict, and true as well when no listener is
        // set. Only the night-mode check that follows proves the listener ran and applied the mode
        // at once.
        assertTrue(nightMode.callChangeListener(activity.getString(R.string.settings_theme_dark)))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }
}
