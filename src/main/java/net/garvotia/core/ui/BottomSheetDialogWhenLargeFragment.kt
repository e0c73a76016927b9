/*
 * Shows a dialog fragment as a Material alert dialog when the R.bool.isTablet resource is true,
 * and as a StickyFooterBottomSheetDialog otherwise. Both forms get the same title and up to three
 * buttons, read from overridable members in onCreateDialog. onActivityCreated then attaches the
 * fragment's view and registers the fragment as cancel, dismiss and show listener. onShow fetches
 * the alert dialog's buttons into the protected fields and rewires them so a tap calls the
 * DialogButton listener without closing the dialog.
 */
package net.garvotia.core.ui

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import net.garvotia.R
import net.garvotia.core.domain.getAttrResourceId

/**
 * DialogFragment that is shown as a Dialog if screen is large,
 * BottomSheet otherwise.
 */
open class BottomSheetDialogWhenLargeFragment : BottomSheetDialogFragment(),
    DialogInterface.OnShowListener {

    protected var bottomSheet: FrameLayout? = null
        private set

    /**
     * Set only in onShow and only for the alert form, so these button views stay null in bottom
     * sheet mode.
     */
    protected var positiveButton: View? = null
        private set
    open var positiveDialogButton: DialogButton? = null
    protected var negativeButton: View? = null
        private set
    open var negativeDialogButton: DialogButton? = null
    protected var neutralButton: View? = null
        private set
    open var neutralDialogButton: DialogButton? = null

    @StringRes
    open fun getTitleResId(): Int? = null

    open val title: CharSequence? = null

    open fun onBottomSheetReady(bottomSheet: View) {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val dialog: AppCompatDialog = if (context.resources.getBoolean(R.bool.isTablet)) {
            MaterialAlertDialogBuilder(context, theme).apply {
                // Both title sources are applied in order, so a non-null title replaces a title
                // set from the resource.
                getTitleResId()?.let { setTitle(it) }
                title?.let { setTitle(it) }
                positiveDialogButton?.let {
                    setPositiveButton(it.titleResId, it.onClickListener)
                }
                negativeDialogButton?.let {
                    setNegativeButton(it.titleResId, it.onClickListener)
                }
                neutralDialogButton?.let {
                    setNeutralButton(it.titleResId, it.onClickListener)
                }
            }.create()
        } else {
            StickyFooterBottomSheetDialog(context, theme).apply {
                getTitleResId()?.let { setTitle(it) }
                title?.let { setTitle(it) }
                positiveDialogButton?.let {
                    setPositiveButton(it.titleResId, it.onClickListener)
                }
                negativeDialogButton?.let {
                    setNegativeButton(it.titleResId, it.onClickListener)
                }
                neutralDialogButton?.let {
                    setNeutralButton(it.titleResId, it.onClickListener)
                }
                // The behavior becomes available only after the bottom sheet is built, so it is
                // handed over through this callback rather than configured here.
                setOnBottomSheetBehaviorReadyListener(::onBottomSheetBehaviorReady)
            }
        }

        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // An alert dialog without a title would show its content flush against the top edge, so
        // the theme's preferred dialog padding is added above it; the bottom sheet form is left
        // unchanged.
        if (requireDialog() is AlertDialog && getTitleResId() == null && title == null) {
            val context = requireContext()
            val preferredDialogPadding = context.getAttrResourceId(R.attr.dialogPreferredPadding)
            val paddingTop = view.context.resources.getDimension(preferredDialogPadding)
            view.setPadding(view.paddingLeft, paddingTop.toInt(), view.paddingRight, view.paddingBottom)
        }
    }

    open fun onBottomSheetBehaviorReady(bottomSheetBehavior: BottomSheetBehavior<*>) {
        // Passing false keeps the sheet's rounded corners when it is fully expanded; overriders
        // that skip super lose this.
        bottomSheetBehavior.setShouldRemoveExpandedCorners(false)
    }

    /**
     * Runs because onActivityCreated registers this fragment as the dialog's show listener; the
     * buttons exist only once the dialog is shown.
     */
    override fun onShow(di: DialogInterface) {
        if (di is AlertDialog) {
            positiveButton =
                di.getButtonAndResetClickListener(DialogInterface.BUTTON_POSITIVE, positiveDialogButton)
            negativeButton =
                di.getButtonAndResetClickListener(DialogInterface.BUTTON_NEGATIVE, negativeDialogButton)
            neutralButton =
                di.getButtonAndResetClickListener(DialogInterface.BUTTON_NEUTRAL, neutralDialogButton)
        }
    }

    /**
     * Replaces the button's default click listener so that a click no longer
     * dismisses the dialog automatically.
     */
    private fun AlertDialog.getButtonAndResetClickListener(
        whichButton: Int,
        btn: DialogButton?,
    ): Button? {
        return getButton(whichButton)?.apply {
            // Replacing the listener drops AlertDialog's automatic dismiss, so the DialogButton
            // listener must dismiss the dialog itself, and a button with no DialogButton does
            // nothing when tapped.
            setOnClickListener { btn?.onClickListener?.onClick(this@getButtonAndResetClickListener, whichButton) }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        if (!showsDialog) return
        // Clearing the flag makes the superclass call skip its own dialog setup, which this method
        // then performs itself.
        showsDialog = false

        super.onActivityCreated(savedInstanceState)
        val view: View? = view
        val dialog = dialog
        if (view != null) {
            if (dialog is AlertDialog) {
                // setView keeps the alert dialog's title and button layout around the fragment
                // view, which setContentView would replace.
                dialog.setView(view)
            } else {
                dialog?.setContentView(view)
            }
        }
        if (dialog != null) {
            dialog.setCancelable(isCancelable)
            dialog.setOnCancelListener(this)
            dialog.setOnDismissListener(this)
            dialog.setOnShowListener(this)
            val activity = activity
            activity?.let { dialog.setOwnerActivity(it) }
        }
        if (savedInstanceState != null) {
            // This is the key under which DialogFragment saves the dialog's state.
            val dialogState = savedInstanceState.getBundle("android:savedDialogState")
            if (dialogState != null && dialog != null) {
                dialog.onRestoreInstanceState(dialogState)
            }
        }
        // Restored so the fragment is still treated as shown in a dialog after the setup.
        showsDialog = true
    }

    /**
     * Pairs a button label string resource with the listener that handles taps on that button.
     */
    class DialogButton(
        val titleResId: Int,
        val onClickListener: DialogInterface.OnClickListener,
    )

}
