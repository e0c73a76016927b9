package net.garvotia.about

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import net.garvotia.HostRunner
import net.garvotia.R
import net.garvotia.about.ui.ChangeLogDialogFragment
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.core.domain.StateHelper
import net.garvotia.home.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** After an update (onboarding done, this version's changelog not yet seen) MainActivity opens the What's new sheet once. */
@RunWith(HostRunner::class)
class WhatsNewSheetTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun showsTheLatestReleaseOnceAndNoDonorsWithoutTheBackEnd() {
        AbstractDatabaseGateway.open(context)
        StateHelper(context).setOnboardingShown()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = activity.supportFragmentManager
            .findFragmentByTag("ChangeLogDialogFragment") as ChangeLogDialogFragment
        assertEquals(context.getString(R.string.ui_changelog_dialog_title, "2.1.0"), sheet.title.toString())

        val view = sheet.requireView()
        val changes = view.findViewById<LinearLayout>(android.R.id.message)
        assertEquals(2, changes.childCount)
        val icons = (0..1).map { changes.getChildAt(it).findViewById<TextView>(android.R.id.icon).text.toString() }
        val texts = (0..1).map { changes.getChildAt(it).findViewById<TextView>(android.R.id.text1).text.toString() }
        assertEquals(listOf("🚌", "\u2b50\ufe0f"), icons)
        assertEquals(listOf("Next departures on the map", "Faster search"), texts)
        // 2.1.0 has no page to read and no watch app.
        assertEquals(View.GONE, view.findViewById<View>(R.id.changeLog_learMode).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.changeLog_installOnWatch).visibility)

        // The donors come from the back-end, which no run reaches here: the error view takes the list's place.
        val error = view.findViewById<View>(R.id.donate_benefactors_error)
        val deadline = System.currentTimeMillis() + 10_000
        while (error.visibility != View.VISIBLE && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.donate_benefactors).visibility)

        assertTrue(StateHelper(context).isChangeLogShown())
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(again.supportFragmentManager.findFragmentByTag("ChangeLogDialogFragment"))
    }
}
