package net.garvotia.core.domain

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import net.garvotia.R

/** Receivers and broadcasts inside the app go through the process-local LocalBroadcastManager. */
fun Context.registerLocalReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
    // A receiver registered here gets only broadcasts sent through sendLocalBroadcast, never
    // system ones.
    LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter)
}

fun Context.unregisterLocalReceiver(receiver: BroadcastReceiver) {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
}

/**
 * True when at least one registered receiver matched the intent.
 */
fun Context.sendLocalBroadcast(intent: Intent): Boolean =
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent)

/** The resource id that the theme attribute [attr] points to, or 0 when the theme doesn't set it. */
fun Context.getAttrResourceId(@AttrRes attr: Int): Int {
    val value = TypedValue()
    return if (theme.resolveAttribute(attr, value, true)) value.resourceId else 0
}

/**
 * The mask isolates the night bits from the rest of uiMode.
 */
fun Context.isNightMode(): Boolean =
    resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

/**
 * Read from a boolean resource, so it follows whatever resource qualifiers define that value.
 */
fun Context.isTablet(): Boolean = resources.getBoolean(R.bool.isTablet)
