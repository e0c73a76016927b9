/*
 * Checks that the default FirebaseApp carries the project id from the app's configuration, and
 * that Analytics, Messaging and Crashlytics can be obtained. The last two calls have no assertion,
 * so the test passes as long as recording an exception and logging a line do not throw.
 */
package net.garvotia.core.domain

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import net.garvotia.HostRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith

/** Firebase starts at launch from the app's own configuration, and the code's calls on it run. */
@RunWith(HostRunner::class)
class FirebaseConfigTest {

    @Test
    fun firebaseStartsFromTheAppConfiguration() {
        val context: Context = ApplicationProvider.getApplicationContext()
        assertEquals("garvotia-local", FirebaseApp.getInstance().options.projectId)
        assertNotNull(FirebaseAnalytics.getInstance(context))
        assertNotNull(FirebaseMessaging.getInstance())
        CrashlyticsUtils.logException(IllegalStateException("recorded"))
        FirebaseCrashlytics.getInstance().log("I/test: logged")
    }
}
