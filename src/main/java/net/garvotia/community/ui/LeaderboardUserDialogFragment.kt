/*
 * Shows a sheet where the user edits a leaderboard name and picks an avatar from a snapping
 * horizontal carousel, then posts or deletes that entry through LeaderboardCloudGateway. The user
 * passed to create is read back in onCreate, and once the views exist onViewCreated wires the
 * carousel and calls bindUser to fill them. The OK button and the text field's editor action both
 * go through onPostUser, which turns the snapped carousel position into an avatar id. Clear asks
 * for confirmation before deleting. A successful post or delete dismisses the sheet and reports
 * RESULT_OK to the target fragment.
 */
package net.garvotia.community.ui

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.SnapHelper
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import net.garvotia.R
import net.garvotia.community.data.cloud.LeaderboardCloudGateway
import net.garvotia.community.data.model.LeaderboardUser
import net.garvotia.core.domain.ErrorUtils
import net.garvotia.core.domain.execute
import net.garvotia.core.ui.BottomSheetDialogWhenLargeFragment
import timber.log.Timber

class LeaderboardUserDialogFragment : BottomSheetDialogWhenLargeFragment() {

    companion object {

        private const val ARGUMENT_USER = "LeaderboardUserDialogFragment.USER"

        /**
         * A null user is stored as null, so the sheet opens with an empty name, the first avatar
         * and no Clear button.
         */
        fun create(user: LeaderboardUser?): LeaderboardUserDialogFragment {
            return LeaderboardUserDialogFragment().apply {
                val arguments = Bundle()
                arguments.putParcelable(ARGUMENT_USER, user)
                this.arguments = arguments
            }
        }

    }

    /**
     * The lambda reads snapHelper only when clicked, so it relies on onViewCreated having already
     * set it.
     */
    override var positiveDialogButton: DialogButton? = DialogButton(android.R.string.ok) { _, _ ->
        onPostUser(snapHelper)
    }
    override var negativeDialogButton: DialogButton? = DialogButton(android.R.string.cancel) { _, _ -> dismiss() }
    override var neutralDialogButton: DialogButton? = DialogButton(R.string.ui_community_clear) { _, _ -> onDelete() }

    private lateinit var userNameView: EditText
    private lateinit var userNameLayout: TextInputLayout
    private lateinit var recyclerView: HorizontalCarouselRecyclerView
    private lateinit var snapHelper: SnapHelper

    private lateinit var leaderboardCloudGateway: LeaderboardCloudGateway

    /**
     * Null means there is no existing entry, and bindUser hides the Clear button in that case.
     */
    private var user: LeaderboardUser? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        user = arguments?.getParcelable(ARGUMENT_USER)
        leaderboardCloudGateway = LeaderboardCloudGateway(requireContext())
    }

    override fun onBottomSheetBehaviorReady(bottomSheetBehavior: BottomSheetBehavior<*>) {
        super.onBottomSheetBehaviorReady(bottomSheetBehavior)
        // Opens the sheet fully rather than at its peek height, so the field and carousel are
        // shown together.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_leaderboard_user, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        userNameView = view.findViewById(R.id.userName)
        userNameLayout = view.findViewById(R.id.userNameLayout)
        recyclerView = view.findViewById(android.R.id.list)

        // Tapping an avatar scrolls it to the snap point, so the tap also selects that avatar for
        // onPostUser.
        recyclerView.adapter = AvatarAdapter(requireContext()).apply {
            onClickListener = {
                recyclerView.smoothScrollToPosition(it)
            }
        }
        recyclerView.adapter!!.notifyDataSetChanged()
        snapHelper = LinearSnapHelper()
        snapHelper.attachToRecyclerView(recyclerView)

        userNameView.setOnEditorActionListener { _, _, _ ->
            onPostUser(snapHelper)
            // Returning true consumes every editor action, whatever its id.
            true
        }

        bindUser()
    }

    private fun onDelete() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.ui_community_clearDialog_title)
            .setMessage(R.string.ui_community_clearDialog_text)
            .setPositiveButton(R.string.ui_community_clear) { _, _ -> delete() }
            .setNegativeButton(android.R.string.cancel) { _, _ -> }
            .show()
    }

    private fun delete() {
        execute(
            {
                leaderboardCloudGateway.delete()
            },
            {
                onSuccess()
            },
            {
                // A failed delete is only logged, and the sheet stays open without a message.
                Timber.e(it, "delete ${it.message}")
            })
    }

    private fun bindUser() {
        userNameView.setText(user?.name ?: "")
        // Posted so the scroll runs after the carousel has attached its items. For example, avatar
        // 3 scrolls to position 2, and a missing user scrolls to position 0.
        recyclerView.post {
            // Avatar ids start at 1, adapter positions at 0.
            recyclerView.scrollToPosition((user?.avatar ?: 1) - 1)
        }

        // Clear is shown only when the user has an avatar, which is taken to mean an entry exists
        // to delete.
        neutralButton?.isVisible = user?.avatar != null
    }

    private fun onPostUser(helper: SnapHelper) {
        Timber.d("onPostUser")
        // A blank or whitespace-only name sets an error on the layout and posts nothing.
        if (userNameView.text.isNullOrBlank()) {
            userNameLayout.error = getString(R.string.ui_community_clearDialog_error_username)
            return
        } else {
            val layoutManager = recyclerView.layoutManager
            val targetSnapView: View? = helper.findSnapView(layoutManager!!)
            // The adapter position of the snapped view plus one gives the avatar id, so position 0
            // posts avatar 1. This assumes a view is snapped and non-null.
            val avatarId = layoutManager.getPosition(targetSnapView!!) + 1
            val name = userNameView.text.toString().trim()
            postUser(name, avatarId)
        }

    }

    private fun postUser(name: String, avatarId: Int) {
        Timber.v("postUser name='${name}' avatar=${avatarId}")
        // Disables the inputs and all three buttons so a second post cannot start while one is
        // running. Only the failure path turns them back on, because success dismisses the sheet.
        setViewEnabled(false)

        execute(
            {
                leaderboardCloudGateway.post(name, avatarId)
            },
            {
                onSuccess()
            },
            {
                Timber.e("postUser ${it.message}")
                setViewEnabled(true)
                // The toast shows a network error message chosen by ErrorUtils, and the sheet
                // stays open for another try.
                Toast.makeText(requireContext(), ErrorUtils.getNetworkErrorMessage(it), Toast.LENGTH_SHORT).show()
            })
    }

    private fun setViewEnabled(enabled: Boolean) {
        recyclerView.isEnabled = enabled
        userNameView.isEnabled = enabled
        positiveButton?.isEnabled = enabled
        negativeButton?.isEnabled = enabled
        neutralButton?.isEnabled = enabled
    }

    private fun onSuccess() {
        dismiss()
        // The target fragment receives only the request code and RESULT_OK, with no Intent data.
        targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, null)
    }

}
