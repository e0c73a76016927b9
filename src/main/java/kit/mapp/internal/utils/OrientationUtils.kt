/*
 * Tells whether the context's current configuration is in landscape orientation.
 */
package kit.mapp.internal.utils

import android.content.Context
import android.content.res.Configuration

internal fun isLandscape(context: Context): Boolean =
    context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
