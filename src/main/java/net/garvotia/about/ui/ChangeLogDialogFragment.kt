/*
 * Shows one changelog entry in a bottom sheet, with optional buttons to open a "learn more" link
 * or install the app on connected watches, plus a horizontal list of benefactors fetched from a
 * cloud gateway. The entry comes from the fragment arguments set by create; otherwise it is the
 * first element parsed from a raw JSON resource in onCreate. The title, buttons and views all read
 * that entry, so onCreate must run before them. onViewCreated builds the change rows and then
 * starts the asynchronous Wear node and benefactor loads. The donation adapter made in onCreate is
 * shared between the list and loadBenefactors.
 */
package net.garvotia.about.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Browser
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import androidx.wear.remote.interactions.RemoteActivityHelper

import com.google.android.gms.common.util.IOUtils
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.InputStreamReader

import net.garvotia.R
import net.garvotia.about.data.model.ChangeLog
import net.garvotia.core.domain.FirebaseEvents
import net.garvotia.core.domain.execute
import net.garvotia.core.ui.BigToast
import net.garvotia.core.ui.BottomSheetDialogWhenLargeFragment
import net.garvotia.core.ui.ErrorView
import net.garvotia.core.ui.HorizontalSpaceItemDecoration
import net.garvotia.donations.data.cloud.DonateCloudGateway
import net.garvotia.donations.ui.DonationAdapter
import net.garvotia.donations.ui.DonationsActivity

import timber.log.Timber

class ChangeLogDialogFragment : BottomSheetDialogWhenLargeFragment() {

    /**
     * Set in onCreate; reading title or views before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var changeLog: ChangeLog
    private lateinit var donationAdapter: DonationAdapter

    override var positiveDialogButton: DialogButton? = DialogButton(titleResId = android.R.string.ok) { _, _ -> dismiss() }
    /**
     * Opens the donations screen first and then dismisses, so the intent is started while the
     * fragment is still attached.
     */
    override var negativeDialogButton: DialogButton? = DialogButton(titleResId = R.string.ui_nav_donate) { _, _ ->
        startActivity(Intent(activity, DonationsActivity::class.java))
        dismiss()
    }

    /**
     * The entry's version is formatted into the dialog title string.
     */
    override val title: CharSequence get() = getString(R.string.ui_changelog_dialog_title, changeLog.version)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        donationAdapter = DonationAdapter(requireContext())
        // Arguments take precedence, so a fragment built with create never parses the raw
        // resource.
        changeLog = arguments?.getParcelable(ARGS_CHANGELOG) ?: loadChangeLog()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_changelog, container, false)
    }

    override fun onBottomSheetBehaviorReady(bottomSheetBehavior: BottomSheetBehavior<*>) {
        super.onBottomSheetBehaviorReady(bottomSheetBehavior)
        // Opening fully expanded shows all changes and the benefactor list without the user
        // dragging the sheet up.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val layoutChanges = view.findViewById<LinearLayout>(android.R.id.message)
        // Adds one ChangeLogView per change to the LinearLayout with id message, in list order.
        changeLog.changes.forEach { change ->
            layoutChanges.run {
                ChangeLogView(context, null).apply {
                    setText(change)
                    layoutChanges.addView(this)
                }
            }
        }

        val buttonInstallOnWear = view.findViewById<TextView>(R.id.changeLog_installOnWatch)
        // wear is nullable, so both null and false hide the install button.
        if (changeLog.wear == true) {
            loadWearNodes(buttonInstallOnWear)
        } else {
            buttonInstallOnWear.isGone = true
        }

        val buttonLearnMore = view.findViewById<TextView>(R.id.changeLog_learMode)
        // The link button appears only when url is non-null. Browser.EXTRA_APPLICATION_ID carries
        // this app's package name, which lets a browser reuse the tab it opened for this app.
        if (changeLog.url != null) {
            buttonLearnMore.isVisible = true
            buttonLearnMore.setOnClickListener {
                FirebaseEvents.logChangeLogLearnMoreClicked()
                val uri = Uri.parse(changeLog.url)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                    .putExtra(Browser.EXTRA_APPLICATION_ID, requireActivity().packageName)
                // With no app able to view the URI, the failure is only logged and the tap does
                // nothing visible.
                try {
                    requireActivity().startActivity(intent)
                } catch (ex: ActivityNotFoundException) {
                    Timber.e(ex)
                }
            }
        } else {
            buttonLearnMore.isGone = true
        }

        val donateBenefactorsError = view.findViewById<ErrorView>(R.id.donate_benefactors_error)
        val donateBenefactors = view.findViewById<RecyclerView>(R.id.donate_benefactors)
        donateBenefactors.run {
            adapter = donationAdapter
            // Without an item animator, the per-item notifyItemChanged calls in loadBenefactors
            // redraw rows without change animations.
            itemAnimator = null
            scrollToPosition(adapter!!.itemCount - 1)
            val space = context.resources.getDimensionPixelSize(R.dimen.default_gap)
            addItemDecoration(HorizontalSpaceItemDecoration(space))
        }
        // Retry reruns the same load, which resets the list and error view visibility before
        // fetching again.
        donateBenefactorsError.setRetryCallback {
            loadBenefactors(donateBenefactors, donateBenefactorsError)
        }
        loadBenefactors(donateBenefactors, donateBenefactorsError)
    }

    private fun loadWearNodes(view: TextView) {
        Timber.d("Loading wear nodes…")
        // connectedNodes returns a Task. The button stays in its layout state until one of the
        // listeners below decides its visibility.
        Wearable.getNodeClient(requireActivity()).connectedNodes
            .addOnSuccessListener { nodes: List<Node> ->
                Timber.v("Wear nodes: $nodes")
                // With no watch connected, the install button is hidden.
                if (nodes.isEmpty()) {
                    view.isGone = true
                } else {
                    view.isVisible = true
                    view.setOnClickListener {
                        FirebaseEvents.logChangeLogInstallOnWatchClicked()
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=${requireContext().packageName}")
                        ).addCategory(Intent.CATEGORY_BROWSABLE)
                        // The same Play Store details intent for this package is sent to every
                        // connected node.
                        nodes.forEach { node ->
                            Timber.v("Sending intent to $node")
                            RemoteActivityHelper(requireContext()).startRemoteActivity(intent, node.id)
                        }

                        val lastSeparator = getString(R.string.ui_wear_install_last_separator)
                        // For nodes named A, B and C with a last separator of " and ", this yields
                        // "A, B and C".
                        val devices = nodes.joinToString(separator = ", ", lastSeparator = lastSeparator) { it.displayName }
                        BigToast.show(requireContext(), emoji = "⌚️",
                            message = getString(R.string.ui_wear_install_title, devices)
                        )
                    }
                }
            }
            .addOnFailureListener {
                Timber.e(it, "Can't get nodes")
                // On failure the button is hidden, the same as when no nodes are found.
                view.isGone = true
            }
    }

    private fun loadChangeLog(): ChangeLog {
        val gson = Gson()
        val inputStream = resources.openRawResource(R.raw.changelog)
        val type = object : TypeToken<ArrayList<ChangeLog>>() {}.type
        // The whole JSON array is parsed, and index 0 is taken as the entry to show. An empty
        // array makes changelogs[0] throw.
        val changelogs = gson.fromJson<ArrayList<ChangeLog>>(InputStreamReader(inputStream), type)
        IOUtils.closeQuietly(inputStream)
        return changelogs[0]
    }

    private fun loadBenefactors(recyclerView: RecyclerView, errorView: ErrorView) {
        Timber.d("loadBenefactors")
        // Visibility is reset first, so a retry after an error shows the list again while loading.
        recyclerView.isVisible = true
        errorView.isGone = true

        execute(
            this,
            { DonateCloudGateway().get() },
            { result ->
                donationAdapter.setDonations(result.reversed())
                // Donations are stored in reverse order and scrolled to the end, which puts the
                // first element of result in view.
                recyclerView.scrollToPosition(donationAdapter.itemCount - 1)
                // Marks each index from 0 up to result's size as changed so the visible rows
                // rebind.
                result.forEachIndexed { position, item ->
                    donationAdapter.notifyItemChanged(position)
                }
                errorView.isGone = true
            },
            { ex ->
                Timber.e("loadBenefactors ${ex.message}")
                // On failure the list is swapped for the error view, whose retry callback calls
                // this method again.
                recyclerView.isGone = true
                errorView.isVisible = true
            },
        )
    }

    /**
     * Joins the elements with [separator], using [lastSeparator] before the last element instead.
     */
    fun <T> Iterable<T>.joinToString(
        separator: String,
        lastSeparator: String,
        transform: (T) -> CharSequence
    ): String {
        // The count is computed once so each index can be compared against the last position.
        val count = count()
        val buffer = StringBuilder()
        forEachIndexed { index, element ->
            if (index > 0 && index < count - 1) {
                buffer.append(separator)
            } else if (index > 0 && index == count - 1) {
                buffer.append(lastSeparator)
            }
            buffer.append(transform(element))
        }
        return buffer.toString()
    }

    companion object {
        private const val ARGS_CHANGELOG = "ChangeLogDialogFragment.CHANGELOG"

        /**
         * Stores changeLog in the arguments bundle under ARGS_CHANGELOG, where onCreate reads it
         * back with getParcelable. The arguments persist across fragment recreation.
         */
        fun create(changeLog: ChangeLog): ChangeLogDialogFragment = ChangeLogDialogFragment().apply {
            arguments = bundleOf(Pair(ARGS_CHANGELOG, changeLog))
        }
    }
}
