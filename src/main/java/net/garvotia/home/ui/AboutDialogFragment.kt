/*
 * Builds the non-cancellable main menu dialog and wires each of its entries to a screen, a web
 * page or the feedback flow. The dialog's views are looked up only after it is shown, so every
 * bind step runs from the show listener. The account and community entries then fill themselves
 * asynchronously through execute. Each action callback builds its data and hands it to the success
 * callback, which writes into the MenuView, while failures are logged. Most entries dismiss the
 * dialog once they have started their target.
 */
package net.garvotia.home.ui

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.squareup.picasso.Picasso
import java.util.Calendar
import java.util.Locale
import net.garvotia.R
import net.garvotia.about.ui.AboutActivity
import net.garvotia.community.data.cloud.LeaderboardCloudGateway
import net.garvotia.community.data.model.LeaderboardUser
import net.garvotia.community.ui.CommunityActivity
import net.garvotia.core.domain.capitalizeFirstLetter
import net.garvotia.core.domain.execute
import net.garvotia.core.domain.StateHelper
import net.garvotia.core.ui.CircleTransform
import net.garvotia.donations.ui.DonationsActivity
import net.garvotia.feedbacks.ui.FeedbackActivity
import net.garvotia.settings.data.model.Account
import net.garvotia.settings.domain.AccountManager
import net.garvotia.settings.ui.AccountManagerActivity
import net.garvotia.settings.ui.SettingsActivity
import timber.log.Timber

class AboutDialogFragment : DialogFragment() {

    /**
     * Created in onCreate, which runs before onCreateDialog, so bindDonations can read it.
     */
    private lateinit var stateHelper: StateHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        stateHelper = StateHelper(requireContext())
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Cancelling is disabled, so back presses and outside touches do not close the dialog.
        // Only the toolbar's navigation button or a menu entry dismisses it.
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setView(R.layout.dialog_about)
            .setCancelable(false)
            .create()
        // The views from setView are not installed until the dialog is shown, and findViewById
        // would return null before then. Binding is therefore deferred to the show listener.
        dialog.setOnShowListener { onDialogCreated(dialog) }
        return dialog
    }

    private fun onDialogCreated(dialog: AlertDialog) {
        with(dialog) {
            // This calls the fragment's dismiss, not the dialog's, so the fragment is removed
            // along with its dialog.
            findViewById<Toolbar>(R.id.toolbar)!!.setNavigationOnClickListener {
                this@AboutDialogFragment.dismiss()
            }

            bindAccount(this)
            bindCommunity(this)
            bindSettings(this)
            bindDonations(this)
            bindIdeas(this)
            bindAbout(this)
            bindFeedback(this)
        }
    }

    private fun bindAccount(dialog: AlertDialog) {
        val menuView = dialog.findViewById<MenuView>(R.id.navigation_accounts)!!
        menuView.setClickIntentActivity(AccountManagerActivity::class.java)
        loadAccount(menuView)
    }

    private fun bindCommunity(dialog: AlertDialog) {
        val menuView = dialog.findViewById<MenuView>(R.id.navigation_community)!!
        menuView.setClickIntentActivity(CommunityActivity::class.java)
        loadLeaderboard(menuView)
    }

    private fun bindSettings(dialog: AlertDialog) {
        dialog.findViewById<View>(R.id.navigation_settings)!!
            .setClickIntentActivity(SettingsActivity::class.java)
    }

    private fun bindDonations(dialog: AlertDialog) {
        val menuView = dialog.findViewById<MenuView>(R.id.navigation_donate)!!
        menuView.setClickIntentActivity(DonationsActivity::class.java)
        // The badge is visible only while the fundraising campaign has not yet been recorded as
        // shown.
        menuView.setBadgeVisible(!stateHelper.isFundraisingCampaignShown())
    }

    private fun bindIdeas(dialog: AlertDialog) {
        dialog.findViewById<View>(R.id.navigation_ideas)!!
            .setOnClickListener {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://ideas.busapp.example/#submit/idea")
                    )
                )
                // Dismissed after startActivity so the menu does not remain on screen when the
                // user comes back.
                dialog.dismiss()
            }
    }

    private fun bindAbout(dialog: AlertDialog) {
        dialog.findViewById<View>(R.id.navigation_about)!!
            .setClickIntentActivity(AboutActivity::class.java)
    }

    private fun bindFeedback(dialog: AlertDialog) {
        dialog.findViewById<View>(R.id.navigation_feedback)!!.setOnClickListener {
            // The primary account is read on click rather than cached, so it reflects any account
            // switch made since the dialog opened.
            val accountManager = AccountManager(requireContext())
            val account = accountManager.getPrimaryAccount()
            // The host activity's launch intent is passed along together with the account.
            FeedbackActivity.start(requireActivity(), account, requireActivity().intent)
            dialog.dismiss()
        }
    }

    private fun View.setClickIntentActivity(next: Class<out Activity>) {
        setOnClickListener {
            startActivity(Intent(context, next))
            // The fragment's dialog property is nullable, so the call does nothing once the dialog
            // is gone.
            dialog?.dismiss()
        }
    }

    private fun loadLeaderboard(
        menuView: MenuView
    ) {
        // The loading state is cleared only by the fourth callback, after either the success or
        // the error callback has finished.
        menuView.setSubtitleLoading(true)
        execute(
            this@AboutDialogFragment,
            {
                val gateway = LeaderboardCloudGateway(requireContext())
                // A null gateway result and a result without an entry for the current user both
                // become null here.
                val allTimeLeaderboard = gateway.get(LeaderboardCloudGateway.Timeline.ALL_TIME, true)?.me
                val monthlyLeaderboard = gateway.get(LeaderboardCloudGateway.Timeline.MONTHLY, true)?.me
                // Both lookups are wrapped in one object so that a single success callback
                // receives them together.
                UserLeaderboard(allTimeLeaderboard, monthlyLeaderboard)
            },
            { userLeaderboard ->
                val allTimeScore = userLeaderboard.allTimeLeaderboard?.score
                val monthlyScore = userLeaderboard.monthlyLeaderboard?.score

                // Hide the entry when either score is missing
                if (allTimeScore == null || monthlyScore == null) {
                    // The whole community entry is hidden rather than showing a partial subtitle.
                    menuView.visibility = View.GONE
                    return@execute
                }

                // The month name uses the device locale and has its first letter capitalised, so a
                // locale that writes months in lowercase still starts the subtitle with a capital.
                val currentMonth = Calendar.getInstance().getDisplayName(
                    Calendar.MONTH,
                    Calendar.LONG,
                    Locale.getDefault()
                )!!.capitalizeFirstLetter()

                val allTimeLabel = requireContext().getString(R.string.ui_community_leaderboard_timeline_allTime)
                val monthlyTotalString = getPointsQuantityString(monthlyScore)
                val allTimeTotalString = getPointsQuantityString(allTimeScore)

                // For example, monthly 1 and all-time 40 produce the month name, the singular
                // points form, a bullet, the all-time label and the plural form.
                menuView.setSubtitle("$currentMonth : $monthlyTotalString • $allTimeLabel : $allTimeTotalString")
            },
            {
                Timber.e(it, "loadCommunity")
                // Clears any earlier subtitle so a failed load shows no stale score.
                menuView.setSubtitle(null)
            },
            {
                menuView.setSubtitleLoading(false)
            }
        )
    }

    private fun getPointsQuantityString(num: Int): String {
        // num both picks the plural form (one versus other) and fills the format argument.
        return requireContext().resources.getQuantityString(R.plurals.ui_community_leaderboard_points, num, num)
    }

    private class UserLeaderboard(
        val allTimeLeaderboard: LeaderboardUser?,
        val monthlyLeaderboard: LeaderboardUser?,
    )

    private fun loadAccount(menuView: MenuView) {
        execute(
            this,
            action = {
                val accountManager = AccountManager(requireContext())
                accountManager.getPrimaryAccount()
            },
            onSuccess = { account ->
                if (account.isDefault) {
                    // The default account means sync is off, so fixed sync-off strings replace any
                    // name and email.
                    menuView.setText(getString(R.string.ui_settings_sync_off_title))
                    menuView.setSubtitle(getString(R.string.ui_settings_sync_off_summary))
                } else {
                    menuView.setText(account.displayName!!)
                    menuView.setSubtitle(account.email)
                    // The photo is loaded only for a real account and never for the default one.
                    loadAccountPhoto(account, menuView)
                }
            },
            onError = {
                Timber.e(it, "loadAccount")
            },
        )
    }

    private fun loadAccountPhoto(account: Account, menuView: MenuView) {
        // Without a URL, the icon from the layout is left unchanged.
        val photoUrl = account.photoUrl ?: return
        // The placeholder shows while Picasso loads the image, and the CircleTransform is applied
        // before the result replaces the MenuView icon.
        Picasso.get()
            .load(photoUrl)
            .placeholder(R.drawable.ic_account_circle)
            .transform(CircleTransform())
            .into(menuView.iconView)
    }
}
