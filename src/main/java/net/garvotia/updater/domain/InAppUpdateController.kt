/*
 * Asks Google Play whether an app update is available and, if one is, starts the flexible update
 * flow through the host activity using the given request code. The controller adds itself as a
 * lifecycle observer when it is built, so the install-state listener is unregistered when the
 * activity is destroyed. When the download finishes, the listener tells the callback, which can
 * then call completeUpdate to install it. The activity must pass its results to onActivityResult
 * for acceptance to be logged. checkForUpdate must run first, because completeUpdate and onDestroy
 * both act through the manager it creates.
 */
package net.garvotia.updater.domain

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import net.garvotia.core.domain.CrashlyticsUtils
import net.garvotia.core.domain.FirebaseEvents
import timber.log.Timber

class InAppUpdateController(
    private val activity: AppCompatActivity,
    private val requestCode: Int,
    private val callback: Callback
) : LifecycleObserver {

    /**
     * Null until checkForUpdate runs, so completeUpdate and onDestroy do nothing before then; each
     * checkForUpdate call creates a fresh manager and overwrites this reference.
     */
    private var appUpdateManager: AppUpdateManager? = null

    /**
     * Only DOWNLOADED is handled; every other install status passes through the when with no
     * effect.
     */
    private val listener = InstallStateUpdatedListener { state ->
        when (state.installStatus()) {
            InstallStatus.DOWNLOADED -> onUpdateDownloaded()
        }
    }

    init {
        activity.lifecycle.addObserver(this)
    }

    fun onActivityResult(resultRequestCode: Int, resultCode: Int) {
        // Results carrying another request code belong to other flows and are ignored.
        if (resultRequestCode != requestCode) return

        Timber.d("onActivityResult requestResult=${resultCode}")
        // Any result other than RESULT_OK, such as a cancel, is logged as not accepted.
        val accepted = resultCode == Activity.RESULT_OK
        FirebaseEvents.logInAppUpdateAccepted(accepted)
    }

    fun checkForUpdate() {
        Timber.i("checkForUpdate")
        appUpdateManager = AppUpdateManagerFactory.create(activity).also {
            it.registerListener(listener)
        }
        // The info request is asynchronous, so the success and failure listeners run later, when
        // the task completes.
        appUpdateManager?.appUpdateInfo
            ?.addOnSuccessListener { result: AppUpdateInfo ->
                val updateTypeImmediateAllowed = result.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                val updateTypeFlexibleAllowed = result.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
                Timber.d("checkForUpdate $result immediate=$updateTypeImmediateAllowed flexible=$updateTypeFlexibleAllowed")
                // A null staleness is logged as -1.
                val clientVersionStalenessDays = result.clientVersionStalenessDays() ?: -1
                // Only UPDATE_AVAILABLE starts a flow; the immediate and flexible allowed flags
                // above are only logged and do not choose the update type.
                when (result.updateAvailability()) {
                    UpdateAvailability.UPDATE_AVAILABLE -> onUpdateAvailable(
                        result,
                        clientVersionStalenessDays
                    )
                }
            }
            ?.addOnFailureListener { error ->
                Timber.e(error, "checkForUpdate ${error.message}")
                CrashlyticsUtils.logException(error)
            }
    }

    /**
     * Called through the observer registered in init when the activity reaches ON_DESTROY.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        appUpdateManager?.unregisterListener(listener)
    }

    fun completeUpdate() {
        Timber.d("completeUpdate")
        // Installs an update that has already downloaded, which is signalled through
        // onUpdateDownloadComplete.
        appUpdateManager?.completeUpdate()
    }

    private fun onUpdateDownloaded() {
        Timber.d("onUpdateDownloaded")
        callback.onUpdateDownloadComplete()
    }

    private fun onUpdateAvailable(result: AppUpdateInfo, clientVersionStalenessDays: Int) {
        Timber.d("onUpdateAvailable clientVersionStalenessDays=${result.clientVersionStalenessDays()}")
        // Returns early if no manager has been created.
        val updateManager = appUpdateManager ?: return
        // Starting the flow may throw; the failure goes to Crashlytics, and the availability event
        // below is logged either way.
        runCatching {
            updateManager.startUpdateFlowForResult(
                result,
                AppUpdateType.FLEXIBLE,
                activity,
                requestCode
            )
        }.onFailure { CrashlyticsUtils.logException(it) }
        FirebaseEvents.logInAppUpdateAvailable("FLEXIBLE", clientVersionStalenessDays)
    }

    interface Callback {
        fun onUpdateDownloadComplete()
    }
}
