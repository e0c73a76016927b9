/*
 * Renders one alert's detail page: the top bar with a notification toggle and a feedback entry, a
 * scrolling list with the alert card followed by its comments, and a pinned bottom bar for writing
 * a comment. All data comes in through AlertDetailViewState and every user action goes back out
 * through the callbacks, so the screen holds no data of its own besides focus and scroll helpers.
 * The alert card's comment click shares a focus requester and a bring-into-view requester with the
 * bottom bar, which moves the user to the composer. The comment area shows exactly one of three
 * states: the list, a load error or a spinner.
 */
package net.garvotia.alerts.ui.compose

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch
import net.garvotia.R
import net.garvotia.alerts.data.model.AlertCommentView
import net.garvotia.alerts.ui.dashboard.AlertDetailViewState
import net.garvotia.alerts.ui.dashboard.showBigToast
import net.garvotia.core.domain.ErrorUtils
import net.garvotia.core.ui.ActionItem
import net.garvotia.core.ui.OverflowMode
import net.garvotia.core.ui.compose.BaseScaffold
import net.garvotia.core.ui.theme.AzureDimens

/**
 * Detail of one alert with its comment thread and the field to post a comment, written from
 * AlertDetailActivity's call and the pieces of this screen kept in this package
 * (FocusAndBringIntoView, PostCommentClick, scrollCommentIntoView, *CommentClick, ReportAs*Toast).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AlertDetailScreen(
    uiState: AlertDetailViewState,
    onBackClick: () -> Unit,
    onActionsClick: () -> Unit,
    onOpenFeedback: () -> Unit,
    onLikeClick: () -> Unit,
    onCommentChanged: (String) -> Unit,
    onCommentLikeClick: (AlertCommentView) -> Unit,
    onCommentPostClick: (String) -> Unit,
    onCommentTranslateClick: (AlertCommentView) -> Unit,
    onCommentShareClick: (AlertCommentView) -> Unit,
    onAlertTranslateClick: () -> Unit,
    onAlertShareClick: () -> Unit,
    onReportAlertAsSpamClick: () -> Unit,
    onReportAlertAsInappropriateContentClick: () -> Unit,
    onReportAlertCommentAsSpamClick: (AlertCommentView) -> Unit,
    onReportAlertCommentAsInappropriateContentClick: (AlertCommentView) -> Unit,
) {
    // Captured once so the report callbacks can pass it to showBigToast after forwarding the
    // report.
    val context = LocalContext.current
    // Used only after a post, to take focus away from the comment field.
    val focusManager = LocalFocusManager.current
    // Scope tied to this composition; bringIntoView is a suspend call, so click lambdas launch it
    // here instead of calling it directly.
    val coroutineScope = rememberCoroutineScope()
    // One requester is shared by the text field, which registers it, and the alert card's comment
    // click, which requests it; both must use this same remembered instance.
    val focusRequester = remember { FocusRequester() }
    // Registered on the bottom bar row, so a comment click can scroll the composer into view after
    // focusing it.
    val commentBringIntoViewRequester = remember { BringIntoViewRequester() }
    // Attached only to the comment at index 0 and used by the scroll-to-comments effect; remember
    // keeps the same instance across recompositions so the attachment and the request match.
    val firstCommentBringIntoViewRequester = remember { BringIntoViewRequester() }

    // imePadding keeps the bottom bar above the soft keyboard instead of under it.
    BaseScaffold(
        modifier = Modifier.imePadding(),
        title = stringResource(R.string.ui_nav_traffic_information),
        onUpNavigationClick = onBackClick,
        menuItems = listOf(
            ActionItem(
                nameRes = R.string.ui_alerts_notifications,
                icon = if (uiState.areNotificationsActivated) Icons.Filled.Notifications else Icons.Outlined.NotificationsNone,
                overflowMode = OverflowMode.NEVER_OVERFLOW,
                checked = uiState.areNotificationsActivated,
                doAction = onActionsClick,
            ),
            ActionItem(
                nameRes = R.string.ui_feedback,
                overflowMode = OverflowMode.ALWAYS_OVERFLOW,
                doAction = onOpenFeedback,
            ),
        ),
        bottomBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(AzureDimens.Padding.medium)
                    .bringIntoViewRequester(commentBringIntoViewRequester),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AzureDimens.Padding.medium),
            ) {
                // userIsMe = true marks this avatar as the current user's, next to the field where
                // they type.
                UserAvatar(avatar = uiState.userAvatar, userIsMe = true)
                // The field is controlled: it shows uiState.comment and reports each edit through
                // onCommentChanged, so text appears only after the state is updated. It is
                // disabled while a send is in flight and turns red when commentSendError is
                // non-null.
                OutlinedTextField(
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(focusRequester)
                        .testTag("comment"),
                    value = uiState.comment,
                    onValueChange = onCommentChanged,
                    enabled = !uiState.isCommentSending,
                    isError = uiState.commentSendError != null,
                    placeholder = replyPlaceholder,
                )
                // While sending, the spinner takes the place of the send button, so a second post
                // cannot start until isCommentSending is false again.
                if (uiState.isCommentSending) {
                    // Medium padding here gives the spinner about the same footprint as the padded
                    // send icon.
                    CircularProgressIndicator(modifier = Modifier.padding(AzureDimens.Padding.medium))
                } else {
                    // Enabled only for non-blank text: "  " disables it, " hi " enables it. A
                    // click sends the current text untrimmed and then clears focus. Clearing the
                    // field is left to the state holder.
                    IconButton(
                        modifier = Modifier.testTag("send"),
                        enabled = uiState.comment.isNotBlank(),
                        onClick = {
                            onCommentPostClick(uiState.comment)
                            focusManager.clearFocus()
                        },
                        content = sendIcon,
                    )
                }
            }
        },
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentPadding = PaddingValues(vertical = AzureDimens.Padding.large),
        ) {
            // Every item key must be unique within this list: "alert", the comment ids, "error"
            // and "loading" all share one key space.
            item(key = "alert") {
                // The comment click requests focus first and then scrolls the composer into view;
                // each report click forwards the report and then always shows the toast.
                LargeAlert(
                    modifier = Modifier.padding(horizontal = AzureDimens.Padding.horizontal),
                    alert = uiState.alert,
                    onLikeClick = onLikeClick,
                    onCommentClick = {
                        focusRequester.requestFocus()
                        coroutineScope.launch { commentBringIntoViewRequester.bringIntoView() }
                    },
                    onTranslateClick = onAlertTranslateClick,
                    onShareClick = onAlertShareClick,
                    onReportAsSpamClick = {
                        onReportAlertAsSpamClick()
                        showBigToast(context)
                    },
                    onReportAsInappropriateClick = {
                        onReportAlertAsInappropriateContentClick()
                        showBigToast(context)
                    },
                )
            }

            // Copied into locals so the when branches below can use them as non-null after their
            // checks.
            val alertCommentViews = uiState.alertCommentViews
            // Read only when the comments are null, because the branches below are checked in
            // order.
            val alertCommentsLoadingError = uiState.alertCommentsLoadingError
            // Branch order sets precedence: a non-null list wins even if an error is also set, the
            // error shows only without a list, and the spinner shows when both are null. An empty
            // list produces no rows, with no error and no spinner.
            when {
                // Items are keyed by alertCommentId, so Compose keeps each comment's state with
                // that comment when the list changes.
                alertCommentViews != null -> itemsIndexed(
                    items = alertCommentViews,
                    key = { _, alertCommentView -> alertCommentView.alertCommentId },
                ) { index, alertCommentView ->
                    LaunchedEffect(uiState.scrollToComments, alertCommentViews.size) {
                        // The effect restarts whenever scrollToComments or the list size changes,
                        // but only the first comment acts on it. For example, when the list grows
                        // from 3 to 4 and scrollToComments is true, the first comment is brought
                        // into view again.
                        if (uiState.scrollToComments && index == 0) {
                            // This suspends until the scroll finishes; if the keys change first,
                            // the effect is cancelled and started again.
                            firstCommentBringIntoViewRequester.bringIntoView()
                        }
                    }
                    // Only index 0 registers the requester used by the effect above. withDivider
                    // draws dividers between comments only: with 3 comments, indices 0 and 1 get
                    // one and index 2 does not. Report clicks forward the report and then show the
                    // toast.
                    AlertComment(
                        modifier = if (index == 0) Modifier.bringIntoViewRequester(firstCommentBringIntoViewRequester) else Modifier,
                        paddingValues = PaddingValues(
                            horizontal = AzureDimens.Padding.horizontal,
                            vertical = AzureDimens.Padding.medium,
                        ),
                        alertCommentView = alertCommentView,
                        withDivider = index < alertCommentViews.lastIndex,
                        onLikeClick = { onCommentLikeClick(alertCommentView) },
                        onTranslateClick = { onCommentTranslateClick(alertCommentView) },
                        onShareClick = { onCommentShareClick(alertCommentView) },
                        onReportAsSpamClick = {
                            onReportAlertCommentAsSpamClick(alertCommentView)
                            showBigToast(context)
                        },
                        onReportAsInappropriateClick = {
                            onReportAlertCommentAsInappropriateContentClick(alertCommentView)
                            showBigToast(context)
                        },
                    )
                }

                // The error is turned into a message through ErrorUtils.getNetworkErrorMessage,
                // which returns a string resource id that stringResource resolves.
                alertCommentsLoadingError != null -> item(key = "error") {
                    // Uses the theme's error color so the failure stands out from comment text.
                    Text(
                        modifier = Modifier.padding(AzureDimens.Padding.horizontal),
                        text = stringResource(ErrorUtils.getNetworkErrorMessage(alertCommentsLoadingError)),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                else -> item(key = "loading") {
                    // The full-width column exists only to center the spinner horizontally.
                    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        // Shown while uiState has neither comments nor a comments error.
                        CircularProgressIndicator(modifier = Modifier.padding(AzureDimens.Padding.large))
                    }
                }
            }
        }
    }
}
