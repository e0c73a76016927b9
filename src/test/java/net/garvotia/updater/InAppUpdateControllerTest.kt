/*
 * Builds InAppUpdateController on a created AppCompatActivity, with 7 as its second argument and a
 * callback that counts downloads, then calls checkForUpdate and completeUpdate in that order. Ten
 * rounds of idling the main looper with 10 ms sleeps let any asynchronous answer arrive before the
 * checks that no activity was started for a result and that the count stayed 0.
 */
package net.garvotia.updater

import androidx.appcompat.app.AppCompatActivity
import net.garvotia.HostRunner
import net.garvotia.updater.domain.InAppUpdateController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Without the Play Store no update flow starts and nothing is reported as downloaded. */
@RunWith(HostRunner::class)
class InAppUpdateControllerTest {

    @Test
    fun noPlayStoreStartsNoUpdateFlow() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).create().get()
        var downloaded = 0
        val controller = InAppUpdateController(activity, 7, object : InAppUpdateController.Callback {
            override fun onUpdateDownloadComplete() {
                downloaded++
            }
        })

        controller.checkForUpdate()
        repeat(10) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        controller.completeUpdate()
        ShadowLooper.idleMainLooper()

        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals(0, downloaded)
    }
}
