package net.garvotia.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import net.garvotia.HostRunner

/** The components that the libraries' manifests declare reach the app through the merged manifest. */
@RunWith(HostRunner::class)
class LibraryComponentsTest {

    @Test
    fun workManagerIsStartedByTheStartupProvider() {
        val context: Context = ApplicationProvider.getApplicationContext()
        // No test initializer runs in this test, so getInstance only finds the WorkManager that
        // the app's startup set up.
        assertNotNull(WorkManager.getInstance(context))
    }
}
