/*
 * Stores a database version number in the private "updateInfo" preferences and ranks it against a
 * fixed threshold. needUpdate reads the stored value through getCurrentVersion and maps it to one
 * of three UpdateType values. saveCurrentVersion writes the number that later calls will read.
 */
package net.garvotia.updater.domain

import android.content.Context

class UpdateHelper {

    companion object {
        private const val PREFS_NAME = "updateInfo"
        private const val LAST_VERSION_PREF = "lastDataBaseVersion"
    }

    enum class UpdateType {
        FIRST_LAUNCH, UPGRADE, UP_TO_DATE
    }

    fun saveCurrentVersion(context: Context, version: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(LAST_VERSION_PREF, version)
                .apply()
    }

    /**
     * Returns 0 when nothing has been saved yet.
     */
    fun getCurrentVersion(context: Context): Int {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(LAST_VERSION_PREF, 0)
    }

    /**
     * Gets the update type.
     *
     * @param context the context
     * @return the update type
     */
    fun needUpdate(context: Context): UpdateType {
        val currentVersion = getCurrentVersion(context)
        // Zero is checked first. For example, no saved value gives 0 and FIRST_LAUNCH, 1100 gives
        // UPGRADE, and 1141 or higher gives UP_TO_DATE; negative values also fall into UPGRADE.
        return when {
            currentVersion == 0 -> UpdateType.FIRST_LAUNCH
            // 1141 is the latest database version
            currentVersion < 1141 -> UpdateType.UPGRADE
            else -> UpdateType.UP_TO_DATE
        }
    }
}
