package net.garvotia.search

import android.content.Context
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import net.garvotia.HostRunner
import net.garvotia.R
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.search.ui.PlaceFinderActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Finding a stop by name: typing shows the matching stops and bike stations; a pick is returned. */
@RunWith(HostRunner::class)
class PlaceFinderActivityTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun open() = AbstractDatabaseGateway.open(context)

    @After
    fun close() = AbstractDatabaseGateway.close()

    @Test
    fun typedNameShowsMatchingPlacesAndReturnsThePick() {
        val activity = Robolectric.buildActivity(PlaceFinderActivity::class.java,
            PlaceFinderActivity.create(context, false, false)).setup().visible().get()
        activity.findViewById<EditText>(R.id.searchViewText).setText("Gare")
        val list = activity.findViewById<RecyclerView>(android.R.id.list)
        fun titles() = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.itemTitle)?.text?.toString() }
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            if ("Gare Centrale" in titles()) return@repeat
            Thread.sleep(100)
        }

        assertTrue(titles().contains("Gare Centrale"))
        list.getChildAt(titles().indexOf("Gare Centrale")).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(activity.isFinishing)
        assertEquals("Gare Centrale", PlaceFinderActivity.getPlace(shadowOf(activity).resultIntent)?.name)
    }
}
