/*
 * Backs an alert detail screen: it starts from an Alert passed in through the saved state,
 * publishes an immutable AlertDetailViewState through a StateFlow, and refreshes that state from
 * the cloud, the local database, the leaderboard and the notification subscriptions. Each async
 * step goes through viewModelScope.execute with a block, a success callback and an error callback,
 * and only the callbacks change the state. The private alert field holds the latest loaded copy,
 * so later likes and comments act on it. Likes and reports are also queued as background workers,
 * and comments arriving on a shared bus are prepended when they belong to this alert.
 */
package net.garvotia.alerts.ui.dashboard

import android.app.Application
import android.content.Intent

import androidx.core.content.pm.ShortcutManagerCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import net.garvotia.alerts.data.cloud.AlertsCloudGateway
import net.garvotia.alerts.data.database.AlertsDatabaseGateway
import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.data.model.AlertCommentView
import net.garvotia.alerts.domain.AlertNotificationSubscriptionsRepository
import net.garvotia.alerts.system.LikeAlertCommentWorker
import net.garvotia.alerts.system.LikeAlertWorker
import net.garvotia.alerts.system.ReportAsInappropriateAlertCommentWorker
import net.garvotia.alerts.system.ReportAsInappropriateAlertWorker
import net.garvotia.alerts.system.ReportAsSpamAlertCommentWorker
import net.garvotia.alerts.system.ReportAsSpamAlertWorker
import net.garvotia.community.data.cloud.LeaderboardCloudGateway
import net.garvotia.core.domain.FirebaseEvents
import net.garvotia.core.domain.execute
import net.garvotia.core.system.AlertCommentsBus

import timber.log.Timber

class AlertDetailViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle
) : AndroidViewModel(application) {

    /**
     * The key must be present, as putExtra sets it, or construction throws. It is a var because
     * the cloud and database loaders replace it.
     */
    private var alert = savedStateHandle.get<Alert>(KEY_ALERT)!!

    private val alertsDatabaseGateway = AlertsDatabaseGateway()
    private val alertsCloudGateway = AlertsCloudGateway()
    private val leaderboardCloudGateway = LeaderboardCloudGateway(getApplication())
    private val alertNotificationSubscriptionsRepository = AlertNotificationSubscriptionsRepository()

    /**
     * Seeding the state with the passed alert lets the screen render before any load finishes.
     */
    private val _uiState = MutableStateFlow(AlertDetailViewState(alert = alert))
    val uiState: StateFlow<AlertDetailViewState> = _uiState.asStateFlow()

    init {
        Timber.i("init ${alert.id}")
        // The four loaders run independently, so their results can land in the state in any order.
        load()

        // Opening the alert removes any dynamic shortcut whose id equals this alert's id.
        ShortcutManagerCompat.removeDynamicShortcuts(
            application,
            listOf(alert.id)
        )

        // Collection lasts until the ViewModel is cleared and viewModelScope is cancelled.
        viewModelScope.launch {
            AlertCommentsBus.collect {
                onAlertCommentReceived(it)
            }
        }
    }

    private fun onAlertCommentReceived(alertCommentView: AlertCommentView) {
        if (alertCommentView.alertId != alert.id) {
            Timber.v("onAlertCommentReceived Not for current alert, skipping comment")
            return
        }

        Timber.i("onAlertCommentReceived $alertCommentView")
        _uiState.update {
            // A null list is treated as empty, so a comment that arrives before loadComments
            // finishes yields a one-item list, which that later result then replaces whole.
            val comments = it.alertCommentViews?.toMutableList() ?: mutableListOf()
            // Index 0 keeps the newest comment first.
            comments.add(0, alertCommentView)
            it.copy(alertCommentViews = comments)
        }
        // Re-reads the stored alert so the header shows whatever the database holds after the new
        // comment.
        loadDatabaseAlert()
    }

    /**
     * Public so the screen can run every load again, for example to retry after an error.
     */
    fun load() {
        Timber.i("load")
        loadCloudAlert()
        loadComments()
        loadUserAvatar()
        loadNotificationEnabled()
    }

    fun onNotificationMenuClick() {
        Timber.v("onNotificationMenuClick")
        // This is captured at click time, so success flips the value read then. A second click
        // before the first completes reads the same old value.
        val currentAreNotificationsActivated = uiState.value.areNotificationsActivated
        viewModelScope.execute(
            block = {
                if (currentAreNotificationsActivated) {
                    alertNotificationSubscriptionsRepository.unsubscribeNotifications(alert)
                } else {
                    alertNotificationSubscriptionsRepository.subscribeNotifications(alert)
                }
            },
            onSuccess = {
                _uiState.update { it.copy(areNotificationsActivated = !currentAreNotificationsActivated) }
            }
        )
    }

    private fun loadNotificationEnabled() {
        Timber.v("loadNotificationEnabled")
        // Positional arguments: block, then success callback, then error callback.
        viewModelScope.execute({
            alertNotificationSubscriptionsRepository.areNotificationsSubscribed(alert)
        }, { areNotificationsActivated ->
            _uiState.update { it.copy(areNotificationsActivated = areNotificationsActivated) }
        }, {
            Timber.e(it, "loadNotificationEnabled")
        })
    }

    private fun loadUserAvatar() {
        Timber.v("loadUserAvatar")
        viewModelScope.execute({
            // A null leaderboard or a null me gives a null avatar, which is stored as a normal
            // success.
            leaderboardCloudGateway.get()?.me?.avatar
        }, { userAvatar ->
            _uiState.update { it.copy(userAvatar = userAvatar) }
        }, {
            Timber.e(it)
        })
    }

    private fun loadCloudAlert() {
        Timber.v("loadCloudAlert")
        viewModelScope.execute({
            // The new local shadows the field only after this line, so alert.id here is the
            // field's id. Saving to the database first lets a later loadDatabaseAlert see the
            // cloud copy.
            val alert = alertsCloudGateway.getAlert(alert.id!!)
            alertsDatabaseGateway.update(alert)
            alert
        }, { alert ->
            this.alert = alert
            _uiState.update { it.copy(alert = alert) }
        }, {
            Timber.e(it, "loadCloudAlert")
        })
    }

    private fun loadDatabaseAlert() {
        Timber.v("loadDatabaseAlert")
        viewModelScope.execute({
            // A missing row becomes an exception that reaches the error callback, so the state
            // stays as it was.
            requireNotNull(alertsDatabaseGateway.getById(alert.id!!))
        }, { alert ->
            this.alert = alert
            _uiState.update { it.copy(alert = alert) }
        }, {
            Timber.e(it, "loadDatabaseAlert")
        })
    }

    private fun loadComments() {
        Timber.v("loadComments")
        viewModelScope.execute({
            alertsCloudGateway.getComments(alert)
        }, { alertCommentViews ->
            _uiState.update {
                it.copy(alertCommentViews = alertCommentViews)
            }
        }, { throwable ->
            Timber.e(throwable)
            // The error is stored but any comment list already shown is kept.
            _uiState.update { it.copy(alertCommentsLoadingError = throwable) }
        })
    }

    fun onLikeClick() {
        Timber.i("onLikeClick")
        // The analytics event is chosen from the like state before the toggle.
        if (alert.likedByMe) {
            FirebaseEvents.logAlertDislike(alert)
        } else {
            FirebaseEvents.logAlertLike(alert)
        }

        viewModelScope.execute({
            if (alert.likedByMe) {
                alertsDatabaseGateway.unlike(alert)
            } else {
                alertsDatabaseGateway.like(alert)
            }
        }, {
            // Re-reading from the database refreshes alert.likedByMe, which the next click's
            // branch depends on.
            loadDatabaseAlert()
            LikeAlertWorker.enqueue(getApplication(), alert)
        }, {
            Timber.e(it)
        })
    }

    fun onAlertCommentChanged(comment: String) {
        _uiState.update {
            it.copy(comment = comment)
        }
    }

    /**
     * Optimistic update: the list changes at once and the worker sends the change afterwards.
     */
    fun onAlertCommentLikeClick(alertCommentView: AlertCommentView) {
        Timber.i("onAlertCommentLikeClick")

        if (alertCommentView.likedByMe) {
            FirebaseEvents.logAlertCommentDislike(alertCommentView)
        } else {
            FirebaseEvents.logAlertCommentLike(alertCommentView)
        }

        _uiState.update {
            val newAlertCommentViews = it.alertCommentViews?.toMutableList()

            // Example: likesCount 3 with likedByMe true becomes 2 with likedByMe false; 3 with
            // false becomes 4 with true.
            val newAlertCommentView = if (alertCommentView.likedByMe) {
                alertCommentView.copy(
                    likesCount = alertCommentView.likesCount - 1,
                    likedByMe = false
                )
            } else {
                alertCommentView.copy(
                    likesCount = alertCommentView.likesCount + 1,
                    likedByMe = true
                )
            }
            // The item is found with indexOf, that is by equals. If the list is null or no longer
            // holds that item, nothing changes.
            newAlertCommentViews?.replace(alertCommentView, newAlertCommentView)

            it.copy(alertCommentViews = newAlertCommentViews)
        }

        // The worker gets the view as it was before the toggle.
        LikeAlertCommentWorker.enqueue(getApplication(), alertCommentView)
    }

    fun onAlertCommentPostClick(comment: String) {
        Timber.i("onAlertCommentPostClick $alert $comment")

        // The sending flag is set before the launch so the screen can show progress at once.
        _uiState.update { it.copy(isCommentSending = true) }

        // The steps run in order, so a throw in one step skips the steps after it. The
        // subscription and the database write happen only after the cloud accepted the comment.
        viewModelScope.execute(
            block = {
                alertsCloudGateway.comment(alert, comment.trim())
                alertNotificationSubscriptionsRepository.subscribeNotifications(alert)
                alertsDatabaseGateway.comment(alert)
                alertsCloudGateway.getComments(alert)
            },
            onSuccess = { alertCommentViews ->
                _uiState.update {
                    // Posting also subscribes, hence areNotificationsActivated is set to true. The
                    // draft is cleared and the list comes from the fresh fetch.
                    it.copy(
                        alertCommentViews = alertCommentViews,
                        scrollToComments = true,
                        comment = "",
                        isCommentSending = false,
                        commentSendError = null,
                        areNotificationsActivated = true,
                    )
                }
                loadDatabaseAlert()
            },
            onError = { throwable ->
                Timber.e(throwable)
                _uiState.update {
                    // The draft comment is left untouched, so the user can send it again.
                    it.copy(
                        isCommentSending = false,
                        commentSendError = throwable
                    )
                }
            }
        )
    }

    /**
     * Reports only queue work and leave the screen state as it is.
     */
    fun onReportAsSpamClick() {
        Timber.i("onReportAsSpamClick $alert")
        ReportAsSpamAlertWorker.enqueue(getApplication(), alert)
    }

    fun onReportAsInappropriateClick() {
        Timber.i("onReportAsInappropriateClick $alert")
        ReportAsInappropriateAlertWorker.enqueue(getApplication(), alert)
    }

    fun onCommentReportAsSpamClick(alertCommentView: AlertCommentView) {
        Timber.i("onCommentReportAsSpamClick $alertCommentView")
        ReportAsSpamAlertCommentWorker.enqueue(getApplication(), alertCommentView)
    }

    fun onCommentReportAsInappropriateClick(alertCommentView: AlertCommentView) {
        Timber.i("onCommentReportAsInappropriateClick $alertCommentView")
        ReportAsInappropriateAlertCommentWorker.enqueue(getApplication(), alertCommentView)
    }

    /**
     * Keeps the position: replacing b in [a, b, c] gives [a, b', c]. Only the first match is
     * replaced.
     */
    private fun <T> MutableList<T>.replace(oldItem: T, newItem: T) {
        val index = indexOf(oldItem)
        if (index != -1) {
            removeAt(index)
            add(index, newItem)
        }
    }

    companion object {
        private const val KEY_ALERT = "AlertDetailViewModel.ALERT"

        /**
         * Writes the alert under the same key that the constructor reads back.
         */
        fun putExtra(intent: Intent, alert: Alert): Intent {
            return intent.putExtra(KEY_ALERT, alert)
        }
    }
}
