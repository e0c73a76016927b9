/*
 * Drives the feedback flow from start to finish. A host activity starts FeedbackActivity, the text
 * is typed and sent, and FeedbackActivity starts FeedbackService with a FeedbackMessage extra; the
 * test then runs that service by hand. The first test runs it against a local backend and checks
 * the upload and the removal of the attachments. The second runs it with no backend, so the upload
 * fails and the attachment files remain.
 */
package net.garvotia.feedbacks.ui

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import androidx.core.os.BundleCompat
import java.io.File
import net.garvotia.R
import net.garvotia.core.domain.timber.FileTimberTree
import net.garvotia.feedbacks.data.model.FeedbackMessage
import net.garvotia.feedbacks.system.FeedbackService
import net.garvotia.settings.data.model.Account
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import net.garvotia.HostRunner
import net.garvotia.backend.BackendServer
import org.robolectric.Shadows.shadowOf

@RunWith(HostRunner::class)
class FeedbackActivityTest {

    @Test
    fun sendUploadsMessageLogAndReplyAddressThroughFeedbackService() = BackendServer.start().use { backend ->
        val host = Robolectric.buildActivity(Activity::class.java, Intent("test.FROM_SCREEN")).setup().get()
        // The log file is written first, so its line can later be found in the attached copy.
        FileTimberTree.getFile(host).writeText("I/ app started")
        FeedbackActivity.start(host, Account(email = "rider@example.org"), host.intent)
        val started = shadowOf(host).nextStartedActivity

        val activity = Robolectric.buildActivity(FeedbackActivity::class.java, started).setup().get()
        activity.findViewById<EditText>(R.id.feedbackMessage).setText("The 12 is late")
        activity.findViewById<android.view.View>(R.id.feedbackSend).performClick()

        // The activity may start other services as well. The sequence ends at the first null, so
        // first throws if FeedbackService was never started.
        val service = generateSequence { shadowOf(activity).nextStartedService }
            .first { it.component?.className == FeedbackService::class.java.name }
        val message = BundleCompat.getParcelable(service.extras!!, "FeedbackService.MESSAGE", FeedbackMessage::class.java)!!
        assertEquals("rider@example.org", message.replyTo)
        // The body starts with the typed text and a blank line, then the added details, which
        // include the host's action.
        assertTrue(message.content.startsWith("The 12 is late\n\n"))
        assertTrue(message.content.contains("test.FROM_SCREEN"))
        // Exactly two attachments, in this order: the log under garvotia.log, then files.txt.
        assertEquals(listOf("garvotia.log", "files.txt"), message.attachments.map { File(it).name })
        assertTrue(File(message.attachments[0]).readText().contains("I/ app started"))
        // Sending finishes the activity without waiting for the upload.
        assertTrue(activity.isFinishing)

        // handleIntent runs the service's work on this thread, so the backend has received
        // everything by the next line.
        Robolectric.buildIntentService(FeedbackService::class.java, service).create().handleIntent()
        val sent = backend.feedbacks().single()
        assertTrue(sent.contains("The 12 is late") && sent.contains("rider@example.org"))
        assertTrue(sent.contains("filename=\"garvotia.log\"") && sent.contains("I/ app started"))
        // After a successful upload, the attachment files are deleted.
        assertTrue(message.attachments.none { File(it).exists() })
    }

    @Test
    fun aFailedUploadKeepsTheAttachments() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        FileTimberTree.getFile(host).writeText("I/ app started")
        FeedbackActivity.start(host, Account(email = "rider@example.org"), host.intent)
        val activity = Robolectric.buildActivity(FeedbackActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        activity.findViewById<EditText>(R.id.feedbackMessage).setText("The 12 is late")
        activity.findViewById<android.view.View>(R.id.feedbackSend).performClick()
        val service = generateSequence { shadowOf(activity).nextStartedService }
            .first { it.component?.className == FeedbackService::class.java.name }
        val message = BundleCompat.getParcelable(service.extras!!, "FeedbackService.MESSAGE", FeedbackMessage::class.java)!!

        // No backend is running here, so this upload fails.
        Robolectric.buildIntentService(FeedbackService::class.java, service).create().handleIntent()
        // Both attachments are still on disk, in the same order.
        assertEquals(listOf("garvotia.log", "files.txt"), message.attachments.filter { File(it).exists() }.map { File(it).name })
    }
}
