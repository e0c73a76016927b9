/*
 * Shows a dialog after a purchase that lets the donor choose how their name is shown (full,
 * shortened or anonymous) and posts that choice with the purchase and price to DonateCloudGateway.
 * create stores the purchase's JSON and signature as arguments, and onCreate rebuilds the Purchase
 * from them. onCreateDialog binds the views and loads the primary account once the dialog is
 * shown. The account decides which name options appear. OK posts the choice: on success the
 * Donation goes to the target fragment and the dialog dismisses, and on failure an error shows and
 * OK becomes a retry button.
 */
package net.garvotia.donations.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.Purchase
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import net.garvotia.R
import net.garvotia.core.domain.CrashlyticsUtils
import net.garvotia.core.domain.execute
import net.garvotia.core.ui.ErrorView
import net.garvotia.donations.data.cloud.DonateCloudGateway
import net.garvotia.donations.data.model.Donation
import net.garvotia.settings.data.model.Account
import net.garvotia.settings.domain.AccountManager
import timber.log.Timber

class BenefactorDialogFragment : AppCompatDialogFragment() {

    private var account: Account? = null
    private lateinit var contentView: View
    private lateinit var progressView: View
    private lateinit var errorView: ErrorView
    private lateinit var fullNameView: RadioButton
    private lateinit var shortNameView: RadioButton
    private lateinit var anonymousView: RadioButton
    private lateinit var nameOptionsRadioGroup: RadioGroup
    private lateinit var subtitleTextView: TextView
    private lateinit var okButton: Button

    private lateinit var purchase: Purchase
    /**
     * May be null; it is passed unchanged to the gateway.
     */
    private var price: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments the purchase cannot be rebuilt, so the dialog dismisses and returns
        // before reading any key.
        val arguments = arguments
        if (arguments == null) {
            dismiss()
            return
        }

        price = arguments.getString(KEY_PRICE)

        // create stores both keys; a bundle missing either one throws NullPointerException here.
        val purchaseJson = arguments.getString(KEY_PURCHASE_JSON)!!
        val purchaseSignature = arguments.getString(KEY_PURCHASE_SIGNATURE)!!
        purchase = Purchase(purchaseJson, purchaseSignature)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val dialogBuilder = MaterialAlertDialogBuilder(context)
        // The layout is inflated with the builder's context so it picks up the Material dialog
        // theme.
        val view = createView(dialogBuilder.context)

        progressView = view.findViewById(android.R.id.progress)
        contentView = view.findViewById(android.R.id.content)
        errorView = view.findViewById(R.id.errorView)
        subtitleTextView = view.findViewById(R.id.benefactor_subtitle)
        nameOptionsRadioGroup = view.findViewById(R.id.benefactor_name_options)
        shortNameView = view.findViewById(R.id.benefactor_short_name)
        fullNameView = view.findViewById(R.id.benefactor_full_name)
        anonymousView = view.findViewById(R.id.benefactor_anonymous)

        // OK is a button inside the custom layout, not a builder positive button, so tapping it
        // does not close the dialog by itself.
        okButton = view.findViewById(android.R.id.button1)
        okButton.setOnClickListener {
            postBenefactor()
        }

        val builder = dialogBuilder
            .setView(view)

        val dialog = builder.create()
        // Loading starts on show, after every view field above is bound.
        dialog.setOnShowListener {
            loadAccount()
        }

        // With cancelling turned off, neither back nor an outside touch closes the dialog; it
        // closes only through the dismiss calls in this class.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)

        return dialog
    }

    /**
     * Load the primary account.
     */
    private fun loadAccount() {
        Timber.d("loadAccount")
        // Show loader
        progressView.visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the content's space while the loader shows.
        contentView.visibility = View.INVISIBLE
        errorView.visibility = View.GONE
        // OK stays hidden until the account arrives, so no post can happen before a name option is
        // chosen.
        okButton.visibility = View.GONE

        execute(
            { AccountManager(requireContext()).getPrimaryAccount() },
            ::onAccountSuccess,
            ::onAccountError
        )
    }

    private fun onAccountSuccess(account: Account) {
        // Trimming turns a blank name into an empty string, not null, so it still takes the
        // display-name path.
        val displayName: String? = account.displayName?.trim()

        // Show content
        progressView.visibility = View.GONE
        contentView.visibility = View.VISIBLE
        errorView.visibility = View.GONE
        okButton.visibility = View.VISIBLE

        if (displayName != null) {
            onHasDisplayName(displayName)
        } else {
            onNoDisplayName()
        }
    }

    /**
     * Called when the account has a display name.
     */
    private fun onHasDisplayName(displayName: String) {
        fullNameView.text = displayName
        val shortDisplayName = getShortName(displayName)
        if (shortDisplayName != null) {
            // When a distinct short form exists it is preselected over the full name.
            shortNameView.isChecked = true
            shortNameView.text = shortDisplayName
            shortNameView.visibility = View.VISIBLE
        } else {
            fullNameView.isChecked = true
            shortNameView.visibility = View.GONE
        }
    }

    /**
     * Called when the account does not have a display name.
     */
    private fun onNoDisplayName() {
        nameOptionsRadioGroup.visibility = View.GONE
        // Anonymous is checked while the group is hidden, so postBenefactor falls to its else
        // branch and posts a null name.
        anonymousView.isChecked = true
        subtitleTextView.setText(R.string.ui_benefactor_subtitle_anonymous)
    }

    /**
     * Only the first space counts. For example, "Jane Doe" gives "Jane D.", "Anna Maria Lopez"
     * gives "Anna M." and "Cher" gives null.
     */
    private fun getShortName(displayName: String): String? {
        if (!displayName.contains(' ')) return null

        val firstName = displayName.substringBefore(" ")
        val lastNameInitial = displayName.substringAfter(" ").take(1)
        // This avoids a double period when the character after the space is already a period.
        val suffix = if (lastNameInitial.endsWith(".")) "" else "."

        val shortName = "$firstName $lastNameInitial$suffix"
        // "Jane D." shortens to itself, so null is returned and the short option is hidden.
        return if (displayName != shortName) shortName else null
    }

    private fun onAccountError(error: Throwable) {
        this.account = null
        // Show error
        progressView.visibility = View.GONE
        contentView.visibility = View.GONE
        errorView.visibility = View.VISIBLE
        Timber.e(error, "onAccountError " + error.message)
        CrashlyticsUtils.logException(error)
    }

    /**
     * Post the user's choice for the benefactor.
     */
    private fun postBenefactor() {
        Timber.d("postBenefactor")
        // Show loader
        progressView.visibility = View.VISIBLE
        contentView.visibility = View.GONE
        errorView.visibility = View.GONE
        okButton.visibility = View.GONE

        // The retry label is set before the result; success dismisses the dialog, and onPostError
        // shows the button again.
        okButton.setText(R.string.ui_retry)

        // Anonymous or no selection gives a null name.
        val name: String? = when (nameOptionsRadioGroup.checkedRadioButtonId) {
            R.id.benefactor_full_name -> fullNameView.text
            R.id.benefactor_short_name -> shortNameView.text
            else -> null
        }?.toString()

        val gateway = DonateCloudGateway()
        // The call is tied to the fragment's lifecycle. On success the target fragment gets
        // RESULT_OK with the Donation under KEY_DONATION, which getDonation reads back.
        this.lifecycleScope.execute(
            { gateway.post(purchase, name, price) },
            { donation ->
                targetFragment?.onActivityResult(
                    targetRequestCode,
                    Activity.RESULT_OK,
                    Intent().putExtra(KEY_DONATION, donation)
                )
                dismiss()
            },
            ::onPostError
        )
    }

    /**
     * Content stays hidden; the retry button calls postBenefactor again with the same radio
     * selection.
     */
    private fun onPostError(error: Throwable) {
        this.account = null
        // Show error
        progressView.visibility = View.GONE
        contentView.visibility = View.GONE
        errorView.visibility = View.VISIBLE
        errorView.setErrorMessage(
            getString(R.string.ui_error_default) + "\n" + getString(R.string.ui_error_tryLater)
        )

        okButton.visibility = View.VISIBLE
        okButton.setText(R.string.ui_retry)

        Timber.e("onAccountError " + error.message)
        CrashlyticsUtils.logException(error)
    }

    private fun createView(context: Context): View {
        // The parent is null because the dialog provides the container through setView.
        return LayoutInflater.from(context)
            .inflate(R.layout.dialog_benefactor, null)
    }

    companion object {
        private const val KEY_PURCHASE_JSON = "BenefactorDialogFragment.PURCHASE_JSON"
        private const val KEY_PURCHASE_SIGNATURE = "BenefactorDialogFragment.PURCHASE_SIGNATURE"
        private const val KEY_PRICE = "BenefactorDialogFragment.PRICE"
        private const val KEY_DONATION = "BenefactorDialogFragment.DONATION"

        /**
         * Purchase is stored as its JSON and signature strings so onCreate can rebuild it.
         */
        fun create(purchase: Purchase, price: String?): BenefactorDialogFragment {
            return BenefactorDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(KEY_PURCHASE_JSON, purchase.originalJson)
                    putString(KEY_PURCHASE_SIGNATURE, purchase.signature)
                    putString(KEY_PRICE, price)
                }
            }
        }

        /**
         * Returns null for a null intent or one without the donation extra.
         */
        fun getDonation(intent: Intent?): Donation? {
            return intent?.getParcelableExtra(KEY_DONATION)
        }
    }
}
