/*
 * Publishes a long-lived dynamic launcher shortcut tied to a Person that opens MainActivity. A
 * single call builds the intent, wraps it in ShortcutInfoCompat and pushes it.
 */
package net.garvotia.core.domain

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.app.Person
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import net.garvotia.home.ui.MainActivity

object ShortcutManagerCompatExt {

    fun createDynamicShortcut(
        context: Context,
        shortcutId: String,
        shortLabel: String,
        person: Person,
        notificationIcon: Bitmap,
    ) {
        // ShortcutInfoCompat requires the shortcut intent to carry an action, supplied here as
        // ACTION_MAIN.
        val intent = Intent(Intent.ACTION_MAIN, Uri.EMPTY, context, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)

        val shortcut = ShortcutInfoCompat.Builder(context, shortcutId)
            .setIntent(intent)
            .setLongLived(true)
            .setShortLabel(shortLabel)
            .setPerson(person)
            .setIcon(IconCompat.createWithBitmap(notificationIcon))
            .build()

        // pushDynamicShortcut adds or updates the shortcut with this id, so a second call with the
        // same shortcutId replaces the earlier one instead of adding a duplicate.
        ShortcutManagerCompat.pushDynamicShortcut(context, shortcut)
    }
}
