/*
 * Shows and edits the notification ringtone preference. The stored value is a URI string, and an
 * empty string means silent. Before Android O, a click opens the system ringtone picker through an
 * activity-result launcher, and the picked URI is written under the ringtone key. From O on, a
 * click opens the app's page in the system notification settings instead. The summary shows the
 * resolved ringtone title when the preference is bound and whenever its change listener fires.
 */
package net.garvotia.settings.domain

import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import net.garvotia.R
import net.garvotia.core.domain.CrashlyticsUtils
import timber.log.Timber

class RingtoneController(settingsFragment: SettingsFragment) {

    /**
     * This is a property so the launcher is registered during construction, because
     * activity-result launchers must be registered before the fragment starts. A null picked URI,
     * which is the silent choice, is stored as an empty string.
     */
    private val resultLauncher = settingsFragment.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == AppCompatActivity.RESULT_OK) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(settingsFragment.requireContext())
            val ringtone: Uri? = result.data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            prefs.edit()
                .putString(
                    settingsFragment.getString(R.string.settings_ringtone),
                    ringtone?.toString() ?: ""
                )
                .apply()
        }
    }

    init {
        val context = settingsFragment.requireContext()
        val binding = settingsFragment
            .findPreference<Preference>(settingsFragment.getString(R.string.settings_ringtone))!!
        bindRingtone(context, binding)
    }

    private fun bindRingtone(context: Context, binding: Preference) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            bindRingtoneLegacy(context, binding)
        } else {
            bindRingtoneOreo(context, binding)
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun bindRingtoneOreo(context: Context, binding: Preference) {
        binding.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            val i = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            context.startActivity(i)
            // Returning false leaves the click unconsumed, so the preference's default click
            // handling also runs.
            false
        }
    }

    private fun bindRingtoneLegacy(context: Context, binding: Preference) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        binding.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
            bindRingtone(context, binding, newValue as String?)
            true
        }
        binding.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI)

            // Preselects the current choice in the picker. An empty stored value passes null,
            // which is the silent entry. A missing key passes the default notification URI.
            prefs.getString(context.getString(R.string.settings_ringtone), null)
                ?.let { value ->
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, if (value.isEmpty()) null else Uri.parse(value))
                }
                ?: intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI)

            resultLauncher.launch(intent)
            true
        }

        val keyRingtone = context.getString(R.string.settings_ringtone)
        val ringtone = prefs.getString(keyRingtone, null)
        // The summary is set before any change happens. A key that has never been set is then
        // seeded with the default notification URI, so later reads, including the picker's
        // preselection, find an explicit value.
        bindRingtone(context, binding, ringtone)

        if (ringtone == null) {
            prefs.edit().putString(keyRingtone, Settings.System.DEFAULT_NOTIFICATION_URI.toString()).apply()
        }
    }

    /**
     * An empty value is titled silent, and null falls back to the default notification URI. If
     * RingtoneManager returns no ringtone, the silent label is shown as well. Any exception leaves
     * the summary unchanged; it is logged and reported.
     */
    private fun bindRingtone(context: Context, binding: Preference, value: String?) {
        Timber.d("bindRingtone $value")
        try {
            val title = when {
                value?.isEmpty() == true -> context.getString(R.string.ui_settings_notifications_ringtone_silent)
                else -> RingtoneManager.getRingtone(context, value?.let(Uri::parse) ?: Settings.System.DEFAULT_NOTIFICATION_URI)
                    ?.getTitle(context)
                    ?: context.getString(R.string.ui_settings_notifications_ringtone_silent)
            }
            binding.summary = title
        } catch (e: Exception) {
            Timber.e(e, "bindRingtone")
            CrashlyticsUtils.logException(e)
        }
    }
}
