/*
 * Each test launches AboutActivity, scrolls to a licence row named by a string resource, taps it
 * and waits up to 10 seconds for the first expected text, then requires each expected text to
 * match exactly one node.
 */
package net.garvotia.about

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import net.garvotia.HostRunner
import net.garvotia.R
import net.garvotia.about.ui.AboutActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The licence rows of the About screen open their sheets: the libraries of R.raw.licences and the icon credits. */
@RunWith(HostRunner::class)
class AboutDialogsTest {

    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * row is a string resource id. expected must not be empty, because first() would throw.
     */
    private fun openAndShow(row: Int, vararg expected: String) {
        ActivityScenario.launch<AboutActivity>(Intent(context, AboutActivity::class.java)).use {
            composeRule.onNodeWithText(context.getString(row)).performScrollTo().performClick()
            composeRule.waitUntil(10_000) {
                composeRule.onAllNodesWithText(expected.first()).fetchSemanticsNodes().isNotEmpty()
            }
            // single() throws when a text is missing or appears more than once, so a duplicated
            // entry fails the test.
            expected.forEach { composeRule.onAllNodesWithText(it).fetchSemanticsNodes().single() }
        }
    }

    @Test
    fun librariesSheetListsTheLicencesFile() =
        openAndShow(R.string.ui_about_licences_libraries, "Gson", "OkHttp")

    @Test
    fun iconsSheetShowsTheIconCredits() =
        openAndShow(R.string.ui_about_licences_icons, "Bus", "Bike")
}
