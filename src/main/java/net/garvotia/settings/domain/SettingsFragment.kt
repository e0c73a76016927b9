/*
 * Hosts the settings screen. It inflates the preference tree, and then in onViewCreated it sets up
 * the toolbar and creates one controller per settings section. Each controller is given this
 * fragment so it can find and bind its own preferences by key. The shown controllers are not kept
 * in fields; they keep working through the listeners and launchers they attach. If the manifest
 * meta-data of the hosting activity contains the manage-space key, a dialog reporting the database
 * file size opens after every controller is bound.
 */
package net.garvotia.settings.domain

import android.app.Activity
import android.os.Bundle
import android.content.pm.PackageManager
import android.text.format.Formatter
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import net.garvotia.R
import net.garvotia.core.data.database.gateway.MetaDatabaseGateway
import net.garvotia.core.domain.FirebaseEvents
import net.garvotia.core.domain.execute
import net.garvotia.core.domain.navigateUp
import timber.log.Timber

class SettingsFragment : PreferenceFragmentCompat() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.i("onCreate")
        FirebaseEvents.logContentView("SettingsView")
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        Timber.i("onCreatePreferences")
        // The preferences must exist before onViewCreated, where the controllers look them up by
        // key and use !! on the result.
        addPreferencesFromResource(R.xml.settings)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Timber.i("onViewCreated")
        view.findViewById<Toolbar>(R.id.toolbar)
            .apply {
                setTitle(R.string.ui_nav_settings)
                setNavigationOnClickListener { this@SettingsFragment.navigateUp() }
            }

        // Clears the list's padding; the ?. skips this when the view has no child with that id.
        view.findViewById<View>(android.R.id.list)?.apply {
            setPadding(0, 0, 0, 0)
        }

        // At this point the preferences are inflated and the fragment has not yet started, which
        // RingtoneController needs for its activity-result registration. Each controller is
        // constructed only for the bindings it makes.
        DatabaseVersionController(this)
        DatabaseOfflineController(this)
        SchedulesRealtimeController(this)
        AccountController(this)
        AccountsController(this)
        GroupController(this)
        AddressController(this)
        ImportController(this)
        ExportController(this)
        RingtoneController(this)
        TrafficSubscriptionController(this)
        TrafficNotificationController(this)
        TrafficTimeSlotsController(this)
        TrafficDailyController(this)
        NightModeController(this)
        PrivacyController(this)

        if (requireActivity().getMetaData().containsKey("SettingsFragment.MANAGE_SPACE")) {
            showManageSpaceDialog()
        }
    }

    /**
     * Reads the meta-data from this activity's manifest entry. If the lookup throws, an empty
     * Bundle is returned, so the manage-space check simply finds no key.
     */
    private fun Activity.getMetaData(): Bundle = try {
        packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA).metaData
    } catch (e: Exception) {
        Bundle()
    }

    private fun showManageSpaceDialog() {
        Timber.d("showManageSpaceDialog")
        // The second lambda receives the mode returned by the first. The mode "full" selects the
        // offline wording, and any other value selects the online wording.
        execute(this, {
            MetaDatabaseGateway().getDatabaseMode()
        }, { mode ->
            val databaseSize = requireActivity().getDatabasePath("data-11.41.db").length()
            val size = Formatter.formatFileSize(requireActivity(), databaseSize)
            val message = if ("full" == mode) {
                getString(R.string.ui_settings_manageSpace_dialog_content_offline, size)
            } else {
                getString(R.string.ui_settings_manageSpace_dialog_content_online, size)
            }
            MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.ui_settings_manageSpace_dialog_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        })
    }

    companion object
}
