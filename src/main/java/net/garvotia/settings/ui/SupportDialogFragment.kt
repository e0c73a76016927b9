/*
 * Shows a support dialog with two actions: rating the app in the Play Store or opening the
 * donations screen. onCreateDialog inflates R.layout.dialog_support and wires the negative button
 * to onRateClick and the positive button to onDonateClick. Each click handler records a support
 * event through FirebaseEvents before it starts an activity.
 */
package net.garvotia.settings.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AppCompatDialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import net.garvotia.R
import net.garvotia.core.domain.FirebaseEvents
import net.garvotia.donations.ui.DonationsActivity

class SupportDialogFragment : AppCompatDialogFragment() {

    /**
     * Inflates with a null parent, which is why the lint warning is suppressed; the dialog
     * attaches the view through setView.
     */
    @SuppressLint("InflateParams")
    fun createView(context: Context): View {
        val inflater = LayoutInflater.from(context)

        return inflater.inflate(R.layout.dialog_support, null)
    }

    private fun onRateClick() {
        FirebaseEvents.logSupportEvent("RATE")
        startPlayStore()
    }

    private fun startPlayStore() {
        val uri = Uri.parse("market://details?id=${requireContext().packageName}")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        goToMarket.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        )
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(
                        "http://play.google.com/store/apps/details?id=${requireContext().packageName}"
                    )
                )
            )
        }
    }

    private fun onDonateClick() {
        FirebaseEvents.logSupportEvent("DONATE")
        val i = Intent(activity, DonationsActivity::class.java)
        startActivity(i)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = MaterialAlertDialogBuilder(requireContext())
        val dialogBuilder = MaterialAlertDialogBuilder(requireContext())
        // The layout is inflated with the builder's context, which carries the Material dialog
        // theme.
        val context = builder.context

        return dialogBuilder.setView(createView(context))
            .setNegativeButton(R.string.ui_support_dialog_rate) { _, _ -> onRateClick() }
            .setPositiveButton(R.string.ui_support_dialog_donate) { _, _ -> onDonateClick() }
            .create()
    }
}
