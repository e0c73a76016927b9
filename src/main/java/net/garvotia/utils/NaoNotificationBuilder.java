/*
 * Notification builder preset with the app accent color, a bus small icon and auto-cancel. Unless
 * created silent, it also picks lights, vibration or sound from the device's current ringer mode.
 * The sound is read from a shared preference.
 */
package net.garvotia.utils;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import net.garvotia.R;

public class NaoNotificationBuilder extends NotificationCompat.Builder {

    public NaoNotificationBuilder(final Context context, final String channelId) {
        this(context, channelId, false);
    }

    public NaoNotificationBuilder(final Context context, final String channelId, final boolean isSilent) {
        super(context, channelId);

        setColor(ContextCompat.getColor(context, R.color.acapulco));
        setSmallIcon(R.drawable.ic_bus_24dp);
        setAutoCancel(true);

        if (!isSilent) {
            setSoundConfig(context);
        }
    }

    private void setSoundConfig(final Context context) {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Each handled mode enables the default lights. Vibrate mode adds a custom pattern and
        // normal mode adds the user's sound, while any other ringer value leaves these settings
        // untouched.
        switch (audioManager.getRingerMode()) {
        case AudioManager.RINGER_MODE_SILENT:
            setDefaults(Notification.DEFAULT_LIGHTS);
            break;
        case AudioManager.RINGER_MODE_VIBRATE: {
            setDefaults(Notification.DEFAULT_LIGHTS);
            // In the notification API, entries alternate off and on durations in milliseconds,
            // starting with a delay before the first vibration.
            final long[] pattern = new long[] { 0, 150, 300, 100, 25, 100 };
            setVibrate(pattern);
            break;
        }
        case AudioManager.RINGER_MODE_NORMAL:
            setDefaults(Notification.DEFAULT_LIGHTS);
            final Uri soundUri = getNotificationRingtoneUri(context);
            if (soundUri != null) {
                setSound(soundUri);
            }
            break;
        }
    }

    private Uri getNotificationRingtoneUri(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String uriString = preferences.getString(context.getString(R.string.settings_ringtone), null);

        Uri uri;
        // A missing preference means no choice was stored, so the system default notification
        // sound is used. A non-empty stored value is parsed as a URI.
        if (uriString == null) {
            uri = Settings.System.DEFAULT_NOTIFICATION_URI;
        } else if (uriString.isEmpty()) {
            // An empty value means no sound was chosen
            uri = null;
        } else {
            uri = Uri.parse(uriString);
        }
        return uri;
    }
}
