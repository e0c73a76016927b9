/*
 * Sets up a notification builder with the acapulco colour, the bus small icon and auto-cancel.
 * Unless silent is true, it then picks sound and vibration from the device ringer mode. In normal
 * mode the sound comes from a ringtone setting in the default shared preferences.
 */
package net.garvotia.core.domain

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import android.net.Uri
import android.preference.PreferenceManager
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import net.garvotia.R

class NaoNotificationBuilder(context: Context, channelId: String, silent: Boolean = false) :
    NotificationCompat.Builder(context, channelId) {

    /**
     * Runs when the builder is constructed, so later builder calls by the caller can still
     * override these defaults.
     */
    init {
        setColor(ContextCompat.getColor(context, R.color.acapulco))
        setSmallIcon(R.drawable.ic_bus_24dp)
        setAutoCancel(true)

        if (!silent) {
            setSoundConfig(context)
        }
    }

    private fun setSoundConfig(context: Context) {
        val audioMgr = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Each mode keeps the default lights. Vibrate adds a fixed vibration pattern, and normal
        // adds the chosen sound. Any other ringer mode sets nothing.
        when (audioMgr.ringerMode) {
            AudioManager.RINGER_MODE_SILENT -> setDefaults(NotificationCompat.DEFAULT_LIGHTS)
            AudioManager.RINGER_MODE_VIBRATE -> {
                setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                setVibrate(longArrayOf(0L, 150L, 300L, 100L, 25L, 100L))
            }
            AudioManager.RINGER_MODE_NORMAL -> {
                setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                val ringtoneUri: Uri? = getNotificationRingtoneUri(context)
                ringtoneUri?.let {
                    setSound(it)
                }
            }
        }
    }

    /**
     * With no stored setting, the system default notification sound is used. An empty string gives
     * null, so no sound is set, and any other value is parsed as a URI.
     */
    private fun getNotificationRingtoneUri(context: Context): Uri? {
        val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val alarmPrefKey: String = context.getString(R.string.settings_ringtone)
        val stringUri = sp.getString(alarmPrefKey, null)
        return if (stringUri == null) {
            Settings.System.DEFAULT_NOTIFICATION_URI
        } else if (!stringUri.isEmpty()) {
            Uri.parse(stringUri)
        } else {
            null
        }
    }

}
