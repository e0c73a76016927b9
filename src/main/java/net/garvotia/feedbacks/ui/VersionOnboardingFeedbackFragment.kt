/*
 * Checks whether a newer app build or database is available, shows a prompt for whichever it
 * finds, and reports the outcome to the host activity through Callback. On first creation it
 * builds an UpdateState from the two cloud gateways and the local meta database, keeps it and
 * binds it. After recreation it restores the saved state in onCreate and binds that in
 * onViewCreated without querying again. Binding puts the app update ahead of the database update.
 * The update button either opens the store or starts the database worker, then finishes the
 * activity with RESULT_CANCELED.
 */
package net.garvotia.feedbacks.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.format.Formatter
import android.view.View
import android.widget.Button
import android.widget.TextView

import net.garvotia.R
import net.garvotia.core.data.database.gateway.MetaDatabaseGateway
import net.garvotia.core.domain.execute
import net.garvotia.core.domain.CrashlyticsUtils
import net.garvotia.core.ui.BaseFragment
import net.garvotia.feedbacks.data.cloud.VersionCloudGateway
import net.garvotia.feedbacks.data.model.Version
import net.garvotia.updater.data.cloud.DatabaseCloudGateway
import net.garvotia.updater.data.model.DatabaseVersion
import net.garvotia.updater.system.DatabaseWorker

import timber.log.Timber

class VersionOnboardingFeedbackFragment : BaseFragment(R.layout.fragment_feedback_onboarding_version) {

    private lateinit var progressBar: View
    private lateinit var titleTextView: TextView
    private lateinit var summaryTextView: TextView
    private lateinit var messageTextView: TextView
    private lateinit var updateButton: Button

    /**
     * Stays null until the load succeeds or a saved state is restored; while it is non-null,
     * recreating the view rebinds it instead of loading again.
     */
    private var updateState: UpdateState? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // Runs before onViewCreated, so the restored state is ready when the views are looked
            // up; it is null if the state was saved before the load finished, and then the load
            // starts again.
            updateState = savedInstanceState.getParcelable(BUNDLE_STATE)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        progressBar = view.findViewById(android.R.id.progress)
        titleTextView = view.findViewById(android.R.id.title)
        summaryTextView = view.findViewById(android.R.id.summary)
        messageTextView = view.findViewById(android.R.id.message)
        updateButton = view.findViewById(android.R.id.button1)

        updateState?.let {
            bindUpdateState(it)
        } ?: run {
            loadAppVersion()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // A null state is stored as null, so a fragment recreated mid-load simply reloads.
        outState.putParcelable(BUNDLE_STATE, updateState)
    }

    private fun loadAppVersion() {
        // The first lambda builds the state, the second receives that state and the third receives
        // any error thrown while building it.
        execute(
            this,
            {
                val version = VersionCloudGateway().getVersion()
                val lastDatabaseVersion = DatabaseCloudGateway().getLastDatabaseVersion(requireContext())
                val currentVersion = MetaDatabaseGateway().getDatabaseVersion()

                UpdateState(
                    version = version,
                    isAppUpToDate = 1010 >= version.versionCode,
                    databaseVersion = lastDatabaseVersion,
                    isDatabaseUpToDate = !lastDatabaseVersion.isNewerThan(currentVersion)
                )
            },
            { state ->
                this@VersionOnboardingFeedbackFragment.updateState = state
                bindUpdateState(state)
            },
            {
                // A failed load is logged and treated as "no update", so the host still gets a
                // callback and onboarding is not left hanging.
                Timber.e(it, "loadAppVersion ${it.message}")
                CrashlyticsUtils.logException(it)
                dispatchNoUpdateAvailable()
            }
        )
    }

    private fun bindUpdateState(state: UpdateState) {
        // Destructuring follows the constructor order of UpdateState, so reordering its properties
        // would silently swap these values.
        val (version, isAppUpToDate, lastDatabaseVersion, isDatabaseUpToDate) = state
        // The app check comes first, so when both are outdated only the app prompt is shown and
        // the database prompt waits.
        when {
            !isAppUpToDate -> {
                onNewAppVersion(version)
                dispatchUpdateAvailable()
            }
            !isDatabaseUpToDate -> {
                onNewDatabaseVersion(lastDatabaseVersion)
                dispatchUpdateAvailable()
            }
            else -> {
                dispatchNoUpdateAvailable()
            }
        }
    }

    private fun dispatchUpdateAvailable() {
        Timber.d("dispatchUpdateAvailable")
        // Throws if the fragment is detached; a host that does not implement Callback receives
        // nothing.
        val activity = requireActivity()
        (activity as? Callback)?.onUpdateAvailable()
    }

    private fun dispatchNoUpdateAvailable() {
        Timber.d("dispatchNoUpdateAvailable")
        val activity = requireActivity()
        (activity as? Callback)?.onNoUpdateAvailable(false)
    }

    private fun onNewAppVersion(version: Version) {
        Timber.d("onNewAppVersion")

        progressBar.visibility = View.INVISIBLE

        titleTextView.setText(R.string.ui_app_updateAvailable)

        summaryTextView.setText(R.string.ui_app_updateAppSummary)
        summaryTextView.visibility = View.VISIBLE

        messageTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_about_logo, 0, 0)
        messageTextView.text = getString(R.string.format_version, version.versionName)
        messageTextView.visibility = View.VISIBLE

        updateButton.visibility = View.VISIBLE
        // The activity is finished with RESULT_CANCELED right after the store intent is sent.
        updateButton.setOnClickListener {
            startPlayStore()
            requireActivity().setResult(Activity.RESULT_CANCELED)
            requireActivity().finish()
        }
    }

    private fun startPlayStore() {
        val uri: Uri = Uri.parse("market://details?id=" + requireActivity().packageName)
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)

        // NO_HISTORY keeps the store page out of the back stack, and MULTIPLE_TASK lets it open as
        // a separate task.
        goToMarket.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            // No store app installed: fall back to the web page
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + requireActivity().packageName)
                )
            )
        }
    }

    private fun onNewDatabaseVersion(version: DatabaseVersion) {
        Timber.d("onNewDatabaseVersion")

        progressBar.visibility = View.INVISIBLE

        titleTextView.setText(R.string.ui_database_updateAvailable)

        summaryTextView.setText(R.string.ui_app_updateDatabaseSummary)
        summaryTextView.visibility = View.VISIBLE

        // Turns the DatabaseVersion byte count into a localized, human-readable size for the
        // message line.
        val size = Formatter.formatFileSize(requireContext(), version.size)
        messageTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_download_72dp, 0, 0)
        messageTextView.text = size
        messageTextView.visibility = View.VISIBLE

        updateButton.visibility = View.VISIBLE
        // Starts the database update via DatabaseWorker and then closes the activity, in the same
        // way as the app button.
        updateButton.setOnClickListener {
            DatabaseWorker.updateDatabase(requireContext())
            requireActivity().setResult(Activity.RESULT_CANCELED)
            requireActivity().finish()
        }
    }

    /**
     * The state is parceled by hand so it can be saved in the fragment's instance state across
     * recreation.
     */
    private data class UpdateState(
        val version: Version,
        val isAppUpToDate: Boolean,
        val databaseVersion: DatabaseVersion,
        val isDatabaseUpToDate: Boolean
    ) : Parcelable {

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<UpdateState> = object : Parcelable.Creator<UpdateState> {
                // Reads must match the order of writeToParcel exactly: Version, app flag,
                // DatabaseVersion, database flag; each flag is an int where any non-zero value
                // means true.
                override fun createFromParcel(parcel: Parcel) = UpdateState(
                    version = kotlinx.parcelize.parcelableCreator<Version>().createFromParcel(parcel),
                    isAppUpToDate = parcel.readInt() != 0,
                    databaseVersion = DatabaseVersion.CREATOR.createFromParcel(parcel),
                    isDatabaseUpToDate = parcel.readInt() != 0
                )

                override fun newArray(size: Int) = arrayOfNulls<UpdateState?>(size)
            }
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // The write order must match createFromParcel; the booleans are written as 1 or 0.
            version.writeToParcel(parcel, flags)
            parcel.writeInt(if (isAppUpToDate) 1 else 0)
            databaseVersion.writeToParcel(parcel, flags)
            parcel.writeInt(if (isDatabaseUpToDate) 1 else 0)
        }

    }

    /**
     * The host activity implements this to learn the result; a fragment whose activity does not
     * implement it reports nothing.
     */
    interface Callback {
        fun onUpdateAvailable()
        fun onNoUpdateAvailable(showMessage: Boolean)
    }

    companion object {
        /**
         * The key uses the class name as a prefix so it does not clash with other entries in the
         * saved Bundle.
         */
        private const val BUNDLE_STATE = "VersionOnboardingFeedbackFragment.UPDATE_STATE"
    }
}
