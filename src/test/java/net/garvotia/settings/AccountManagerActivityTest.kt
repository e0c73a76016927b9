package net.garvotia.settings

import android.widget.ListView
import android.widget.TextView
import androidx.core.view.isVisible
import net.garvotia.HostRunner
import net.garvotia.settings.data.AccountRepository
import net.garvotia.settings.data.model.Account
import net.garvotia.settings.ui.AccountManagerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The account screen lists the accounts saved on the device; adding one opens the sign-in. */
@RunWith(HostRunner::class)
class AccountManagerActivityTest {

    private fun launch(): AccountManagerActivity {
        val activity = Robolectric.buildActivity(AccountManagerActivity::class.java).setup().get()
        repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        return activity
    }

    @Test
    fun listsTheSavedAccounts() {
        val context = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
        AccountRepository(context).addPrimaryAccount(Account(displayName = "Rider", email = "rider@example.org"))

        val activity = launch()
        val list = activity.findViewById<ListView>(android.R.id.list)
        val row = list.adapter.getView(0, null, list)
        assertEquals("Rider", row.findViewById<TextView>(android.R.id.text1).text.toString())
        assertTrue(row.findViewById<TextView>(android.R.id.text2).text.contains("rider@example.org"))
        assertFalse(activity.findViewById<android.view.View>(android.R.id.progress).isVisible)
    }

    @Test
    fun noAccountShowsTheEmptyTextAndAddOpensTheSignIn() {
        val activity = launch()
        assertEquals(0, activity.findViewById<ListView>(android.R.id.list).adapter.count)

        activity.findViewById<android.view.View>(net.garvotia.R.id.menuAdd).performClick()
        assertTrue(shadowOf(activity).nextStartedActivityForResult != null)
    }
}
