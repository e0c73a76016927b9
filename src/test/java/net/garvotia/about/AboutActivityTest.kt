/*
 * Robolectric tests of the About screen: each test opens the database gateway, launches
 * AboutActivity through ActivityScenario and drives its Compose content with an empty compose rule
 * that attaches to whatever the scenario shows. The first test checks the version and the latest
 * changes, then taps the app icon to reveal the database metadata, which only the seventh tap
 * brings. The second test opens the changelog history, then one release's sheet, and inspects that
 * sheet's views from inside onActivity. The donors error view is then awaited outside that block
 * with waitFor.
 */
package net.garvotia.about

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import net.garvotia.waitFor
import net.garvotia.HostRunner
import net.garvotia.R
import net.garvotia.about.ui.AboutActivity
import net.garvotia.about.ui.ChangeLogDialogFragment
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(HostRunner::class)
class AboutActivityTest {

    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * The database is opened before each test and closed after it, so the metadata shown after the
     * seventh tap can be read from it.
     */
    @Before
    fun open() = AbstractDatabaseGateway.open(context)

    @After
    fun close() = AbstractDatabaseGateway.close()

    /**
     * Each test closes the scenario through use, which destroys the activity before the database
     * is closed.
     */
    private fun launch() = ActivityScenario.launch<AboutActivity>(Intent(context, AboutActivity::class.java))

    /** The version and the latest release's changes; the seventh tap on the icon adds the database's metadata. */
    @Test
    fun showsVersionLatestChangesAndAfterSevenTapsTheDatabaseMetadata() {
        launch().use {
            composeRule.onNodeWithText("Version 5.2.0").assertExists()
            composeRule.onNodeWithText("Next departures on the map").assertExists()
            composeRule.onNodeWithText("Faster search").assertExists()

            // The app icon is the one clickable node with neither text nor description.
            val icon = composeRule.onNode(hasClickAction() and SemanticsMatcher("unlabelled") {
                // A node matches only when its semantics config has no Text key and no
                // ContentDescription key, so labelled buttons are excluded.
                SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
            })
            // Six taps must not be enough: after the UI settles, no node may contain "city.name".
            repeat(6) { icon.performClick() }
            composeRule.waitForIdle()
            // A substring match on the key catches any metadata line, whatever value follows it.
            assertEquals(0, composeRule.onAllNodesWithText("city.name", substring = true).fetchSemanticsNodes().size)

            // The seventh tap. waitUntil polls for up to 20 seconds, so the check passes whether
            // the metadata appears at once or later.
            icon.performClick()
            composeRule.waitUntil(20_000) {
                composeRule.onAllNodesWithText("city.name : Valbrume", substring = true).fetchSemanticsNodes().isNotEmpty()
            }
            // Checked only after the city line has appeared, since both belong to the same
            // metadata block.
            composeRule.onNodeWithText("database.version : 11.41", substring = true).assertExists()
        }
    }

    /** "Earlier changes" lists every release of the changelog; tapping one opens its What's new sheet, without donors when no back-end answers. */
    @Test
    fun historyListsEveryReleaseAndOpensTheSheetOfOne() {
        launch().use { scenario ->
            composeRule.onNodeWithText(context.getString(R.string.ui_about_moreChangelog))
                .performScrollTo().performClick()
            // The history list may take a moment to fill, so the test waits for the oldest release
            // before checking the others.
            composeRule.waitUntil(10_000) {
                composeRule.onAllNodesWithText("2.0.0").fetchSemanticsNodes().isNotEmpty()
            }
            composeRule.onNodeWithText("2.1.0").assertExists()
            composeRule.onNodeWithText("2026-11-02").assertExists()
            composeRule.onNodeWithText("2026-09-15").assertExists()
            composeRule.onNodeWithText("New map view").assertExists()

            // The release's sheet is added to the history fragment's child fragment manager, which
            // is where the lookup below searches for it.
            composeRule.onNodeWithText("2.0.0").performClick()
            composeRule.waitForIdle()
            // The error view is captured inside onActivity and awaited outside it, because waitFor
            // sleeps and idles the main looper between its polls.
            var error: View? = null
            scenario.onActivity { activity ->
                val history = activity.supportFragmentManager.findFragmentByTag("ChangeLogHistoryDialogFragment")!!
                val sheet = history.childFragmentManager
                    .findFragmentByTag("ChangeLogDialogFragment") as ChangeLogDialogFragment
                assertEquals(context.getString(R.string.ui_changelog_dialog_title, "2.0.0"), sheet.title.toString())
                // 2.0.0 has a page to read.
                assertEquals(View.VISIBLE, sheet.requireView().findViewById<View>(R.id.changeLog_learMode).visibility)
                error = sheet.requireView().findViewById(R.id.donate_benefactors_error)
            }
            // No back-end runs in this test: the donors list gives way to its error view.
            waitFor { error!!.visibility == View.VISIBLE }
            // waitFor returns quietly when it times out, so this assertion is what fails the test
            // if the view never became visible.
            assertEquals(View.VISIBLE, error!!.visibility)
        }
    }
}
