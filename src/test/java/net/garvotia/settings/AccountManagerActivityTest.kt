/*
 * Drives AccountManagerActivity's list of saved accounts in three cases. A saved primary account
 * shows as a row. Adding an account with no FirebaseAuth test user ends in an error toast. With a
 * test user and the back-end server, the sign-in adds the account, a leaderboard post shows the
 * user, and deletion from the long-press menu empties the list and the leaderboard and returns the
 * device to its default account. The test user is cleared after each test. launch must come before
 * addAnAccount, which clicks the launched activity's add item.
 */
package net.garvotia.settings

import android.app.Activity
import android.content.DialogInterface
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.runBlocking
import net.garvotia.HostRunner
import net.garvotia.waitFor
import net.garvotia.backend.BackendServer
import net.garvotia.community.data.cloud.LeaderboardCloudGateway
import net.garvotia.settings.data.AccountRepository
import net.garvotia.settings.data.model.Account
import net.garvotia.settings.ui.AccountManagerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The account screen lists the accounts saved on the device; adding one opens the sign-in. */
@RunWith(HostRunner::class)
class AccountManagerActivityTest {

    /**
     * The application context, which AccountRepository is built on.
     */
    private val context = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()

    /**
     * Null arguments clear the test user, so a sign-in set in one test does not carry into the
     * next.
     */
    @After
    fun signOutTheTestUser() = FirebaseAuth.setTestUser(null, null, null, null)

    private fun launch(): AccountManagerActivity {
        val activity = Robolectric.buildActivity(AccountManagerActivity::class.java).setup().get()
        // Twenty rounds of idle plus 20 ms sleep let the account list load before the activity is
        // returned.
        repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        return activity
    }


    /** Adds an account as the user would: the sign-in opens and answers that they picked one. */
    private fun addAnAccount(activity: AccountManagerActivity) {
        activity.findViewById<android.view.View>(net.garvotia.R.id.menuAdd).performClick()
        // The sign-in is the activity the add click started for a result. RESULT_OK with null data
        // is fed back as the user's answer.
        val signIn = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, null)
    }

    @Test
    fun listsTheSavedAccounts() {
        // Saved before launch, so the activity finds it when it loads its list.
        AccountRepository(context).addPrimaryAccount(Account(displayName = "Rider", email = "rider@example.org"))

        val activity = launch()
        val list = activity.findViewById<ListView>(android.R.id.list)
        // The row is built straight from the adapter for position 0, without waiting for the
        // list's layout.
        val row = list.adapter.getView(0, null, list)
        assertEquals("Rider", row.findViewById<TextView>(android.R.id.text1).text.toString())
        assertTrue(row.findViewById<TextView>(android.R.id.text2).text.contains("rider@example.org"))
        // The progress view must be hidden once the list has loaded.
        assertFalse(activity.findViewById<android.view.View>(android.R.id.progress).isVisible)
    }

    @Test
    fun withoutATestUserAddingAnAccountFails() {
        val activity = launch()
        val list = activity.findViewById<ListView>(android.R.id.list)
        assertEquals(0, list.adapter.count)

        addAnAccount(activity)
        // The toast comes asynchronously, so the test waits for any toast and then checks its
        // text.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("The account could not be changed", ShadowToast.getTextOfLatestToast())
        assertEquals(0, list.adapter.count)
    }

    @Test
    fun aTestUserSignsInThenDeletesTheirData() = BackendServer.start().use {
        // With a test user set, the same add flow that fails in the previous test is expected to
        // add one account.
        FirebaseAuth.setTestUser("rider-uid", "rider-id-token", "rider@example.org", "Rider")
        val activity = launch()
        val list = activity.findViewById<ListView>(android.R.id.list)
        val progress = activity.findViewById<android.view.View>(android.R.id.progress)

        addAnAccount(activity)
        // Both parts are needed: the row appears and the progress view hides once the add has
        // finished.
        waitFor { list.adapter.count == 1 && !progress.isVisible }
        val row = list.adapter.getView(0, null, list)
        assertEquals("Rider", row.findViewById<TextView>(android.R.id.text1).text.toString())
        // The signed-in account must also become the primary account stored on the device.
        assertEquals("rider@example.org", AccountRepository(context).primaryAccount.email)

        // The user joins the leaderboard; deleting their data (DELETE users/me) takes them off it
        val leaderboard = LeaderboardCloudGateway(context)
        // Each call blocks on a get with noCache = true and maps the rows to user names; !! fails
        // the test if the get returns null.
        val names = { runBlocking { leaderboard.get(noCache = true)!!.rows.map { it.userName } } }
        // Puts Rider on the leaderboard, so the deletion's effect on it can be seen.
        runBlocking { leaderboard.post("Rider", 1) }
        assertEquals(listOf("Rider"), names())

        // The long-press opens an options dialog, item 1 is chosen, and the confirmation that
        // follows is accepted. Each getLatestDialog reads the newest dialog, so these steps must
        // stay in this order.
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { list.adapter.count == 0 && !progress.isVisible }

        // No toast in this test means the deletion reported no error.
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), names())
        // signed out: the device is back on its default account and Google sign-in has ended
        assertTrue(AccountRepository(context).primaryAccount.isDefault)
        // After sign-out, a new sign-in with no account picked does not succeed.
        assertFalse(AccountRepository(context).signIn().isSuccessful)
    }
}
