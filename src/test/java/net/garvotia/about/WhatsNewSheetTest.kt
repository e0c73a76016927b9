/*
 * Starts a local BackendServer and opens the database before the test and closes the server after
 * it. It posts one donation through DonateCloudGateway, so that the sheet's donor list has a known
 * entry, and marks onboarding as done. MainActivity is then built twice. The first build must show
 * the What's new sheet for 2.1.0, with two change rows, hidden read and watch buttons and the
 * donor. The second build must not show it again.
 */
package net.garvotia.about

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.runBlocking
import net.garvotia.waitFor
import net.garvotia.HostRunner
import net.garvotia.R
import net.garvotia.about.ui.ChangeLogDialogFragment
import net.garvotia.backend.BackendServer
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.core.domain.StateHelper
import net.garvotia.donations.data.cloud.DonateCloudGateway
import net.garvotia.home.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** After an update (onboarding done, this version's changelog not yet seen) MainActivity opens the What's new sheet once. */
@RunWith(HostRunner::class)
class WhatsNewSheetTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: BackendServer

    @Before
    fun start() {
        // The server starts before the database opens and before the donation is posted, so the
        // post and the sheet's later donor request both reach it.
        server = BackendServer.start()
        AbstractDatabaseGateway.open(context)
    }

    @After
    fun stop() = server.close()

    @Test
    fun showsTheLatestReleaseAndItsDonorsOnce() {
        // The post is awaited in runBlocking before any activity exists, so the donor is already
        // stored when the sheet asks for the list.
        runBlocking {
            // The Purchase is built from a JSON string holding productId, purchaseToken and
            // orderId, with an empty signature.
            val purchase = Purchase("""{"productId":"donate.coffee.1","purchaseToken":"token-1","orderId":"order-1"}""", "")
            DonateCloudGateway().post(purchase, "Camille", "€2.50")
        }
        // With onboarding marked as shown, MainActivity goes straight to the update check that
        // opens the sheet.
        StateHelper(context).setOnboardingShown()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idling the main looper runs the pending fragment transaction, so the sheet can be found
        // by its tag.
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = activity.supportFragmentManager
            .findFragmentByTag("ChangeLogDialogFragment") as ChangeLogDialogFragment
        assertEquals(context.getString(R.string.ui_changelog_dialog_title, "2.1.0"), sheet.title.toString())

        val view = sheet.requireView()
        val changes = view.findViewById<LinearLayout>(android.R.id.message)
        // 2.1.0 lists two changes. Each row holds an icon view and a text view, read pairwise
        // below in list order.
        assertEquals(2, changes.childCount)
        val icons = (0..1).map { changes.getChildAt(it).findViewById<TextView>(android.R.id.icon).text.toString() }
        val texts = (0..1).map { changes.getChildAt(it).findViewById<TextView>(android.R.id.text1).text.toString() }
        assertEquals(listOf("🚌", "\u2b50\ufe0f"), icons)
        assertEquals(listOf("Next departures on the map", "Faster search"), texts)
        // 2.1.0 has no page to read and no watch app.
        assertEquals(View.GONE, view.findViewById<View>(R.id.changeLog_learMode).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.changeLog_installOnWatch).visibility)

        // The donors come from the back-end stand-in.
        val donors = view.findViewById<RecyclerView>(R.id.donate_benefactors)
        fun firstDonor() = donors.getChildAt(0)?.findViewById<TextView>(R.id.itemTitle)?.text?.toString()
        // The donor list is filled asynchronously. waitFor polls both the adapter count and the
        // first bound row's title, because the row can lag behind the count.
        waitFor { donors.adapter!!.itemCount == 1 && firstDonor() == "Camille" }
        // These assertions repeat the wait's condition, because waitFor does not fail when it
        // times out.
        assertEquals(1, donors.adapter!!.itemCount)
        assertEquals("Camille", firstDonor())

        // A second MainActivity built afterwards must find no sheet, because the first showing
        // counts as seen.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(again.supportFragmentManager.findFragmentByTag("ChangeLogDialogFragment"))
    }
}
