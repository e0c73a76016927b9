package net.garvotia.routes

import android.content.Intent
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import net.garvotia.HostRunner
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.core.domain.sendLocalBroadcast
import net.garvotia.routes.ui.RouteAdapter
import net.garvotia.routes.ui.RoutesFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import se.emilsjolander.stickylistheaders.StickyListHeadersListView

/** The Routes tab's list: every line, read again when the database is updated. */
@RunWith(HostRunner::class)
class RoutesFragmentTest {

    @After
    fun close() = AbstractDatabaseGateway.close()

    private fun settle() = repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }

    @Test
    fun listsTheLinesAndReloadsThemOnDatabaseUpdate() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        AbstractDatabaseGateway.open(host)
        val fragment = RoutesFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        settle()

        val list = fragment.requireView().findViewById<StickyListHeadersListView>(android.R.id.list)
        val adapter = list.adapter as RouteAdapter
        assertEquals(4, adapter.count)
        val before = adapter.cursor

        host.sendLocalBroadcast(Intent("net.garvotia.service.DatabaseService.ACTION_DATABASE_UPDATED"))
        settle()
        assertNotSame(before, adapter.cursor)
        assertEquals(4, adapter.count)
    }
}
