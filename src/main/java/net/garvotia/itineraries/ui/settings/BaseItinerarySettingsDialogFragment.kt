/*
 * Provides the shared shell for itinerary settings dialogs. It reads an ItineraryRequest from the
 * arguments, inflates a common layout and lets a subclass fill its content area. It reports the
 * request back to the target fragment when applied. Instances are built through create, which puts
 * the request into the arguments so that onCreate can read it, and subclasses decide what Apply
 * does.
 */
package net.garvotia.itineraries.ui.settings

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.os.bundleOf

import net.garvotia.R
import net.garvotia.core.ui.BottomSheetDialogWhenLargeFragment
import net.garvotia.itineraries.data.model.ItineraryRequest

abstract class BaseItinerarySettingsDialogFragment : BottomSheetDialogWhenLargeFragment() {

    /**
     * Set in onCreate from the arguments and sent back by applyAndDismiss; reading it before
     * onCreate throws.
     */
    protected lateinit var itineraryRequest: ItineraryRequest

    override var positiveDialogButton: DialogButton? = DialogButton(R.string.ui_apply) { _, _ ->
        onPrimaryButtonClick()
    }

    override var negativeDialogButton: DialogButton? = DialogButton(R.string.ui_cancel) { _, _ ->
        onSecondaryButtonClick()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A request missing from the arguments throws here, so the fragment must be built through
        // create or given the same key.
        itineraryRequest = requireArguments().getParcelable(EXTRA_ITINERARY_REQUESTS)!!
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = layoutInflater.inflate(R.layout.dialog_itinerary_base, container, false)
        // The subclass receives the layout's content ViewGroup as its container.
        view.findViewById<ViewGroup>(android.R.id.content)
            .let { contentView -> onCreateContentView(inflater, contentView) }
        return view
    }

    open fun onSecondaryButtonClick() {
        dismissAllowingStateLoss()
    }

    /**
     * The result goes to the target fragment with RESULT_OK, its request code and the request
     * under EXTRA_ITINERARY_REQUESTS. Without a target nothing is sent, but the dialog still
     * closes.
     */
    protected fun applyAndDismiss() {
        val targetFragment = targetFragment
        if (targetFragment != null) {
            val intent = Intent()
            intent.putExtra(EXTRA_ITINERARY_REQUESTS, itineraryRequest)
            targetFragment.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
        }
        dismissAllowingStateLoss()
    }

    /**
     * The title is set each time the dialog is fetched, and only when getTitleResId returns a
     * value.
     */
    override fun getDialog(): Dialog? = super.getDialog()?.apply {
        getTitleResId()?.let { resId ->
            setTitle(resId)
        }
    }

    abstract fun onPrimaryButtonClick()
    abstract fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup): View

    companion object {
        const val EXTRA_ITINERARY_REQUESTS =
            "BaseItinerarySettingsDialogFragment.ITINERARY_REQUESTS"

        /**
         * Reads the request back from a result Intent and throws if the extra is absent.
         */
        fun getItineraryRequest(data: Intent): ItineraryRequest {
            return data.getParcelableExtra(EXTRA_ITINERARY_REQUESTS)!!
        }

        @JvmStatic
        protected fun <T : Class<out BaseItinerarySettingsDialogFragment>> create(
            itineraryRequest: ItineraryRequest,
            fragmentClass: T,
            extras: Bundle? = null
        ): BaseItinerarySettingsDialogFragment {
            // The class needs a public no-argument constructor, or this reflective call throws.
            val result = fragmentClass.getConstructor().newInstance()
            val bundle = bundleOf(EXTRA_ITINERARY_REQUESTS to itineraryRequest)
            // Extras are added after the request, so an extra with the same key would replace it.
            if (extras != null) {
                bundle.putAll(extras)
            }
            result.arguments = bundle
            return result
        }
    }
}
