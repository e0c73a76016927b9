/*
 * Persists small pieces of UI state in a private SharedPreferences file named state: per-screen
 * sort types, the chosen direction per route, shown flags for onboarding, dialogs and campaigns, a
 * view mode, a snooze timestamp and the last change log seen. Each getter and setter pair shares
 * one key. Readers return the given default, or false, when nothing is stored. Writers use apply,
 * so the in-memory value changes at once and the disk write happens in the background.
 */
package net.garvotia.core.domain

import android.content.Context

class StateHelper(context: Context) {

    private val sharedPreferences = context.getSharedPreferences("state", Context.MODE_PRIVATE)

    /**
     * The key is built from the class simple name of the key object, not from its value, so all
     * keys of one class share a single stored sort; passing "a" or "b" both read and write
     * String:sort.
     */
    fun getSortType(key: Any, defaultValue: Int): Int {
        return sharedPreferences.getInt("${getKey(key)}:sort", defaultValue)
    }

    fun setSortType(key: Any, sortType: Int) {
        sharedPreferences.edit().putInt("${getKey(key)}:sort", sortType).apply()
    }

    /**
     * The route code is appended with no separator, so route 12 uses directionCode12; a null
     * directionCode in the setter removes the entry, after which the getter returns defaultValue.
     */
    fun getDirectionCode(routeCode: String, defaultValue: String?): String? {
        return sharedPreferences.getString("directionCode${routeCode}", defaultValue)
    }

    fun setDirectionCode(routeCode: String, directionCode: String?) {
        sharedPreferences.edit().putString("directionCode${routeCode}", directionCode).apply()
    }

    fun isOnboardingShown(): Boolean {
        return sharedPreferences.getBoolean("onboarding", false)
    }

    /**
     * Stores only true; no method in this class resets this flag.
     */
    fun setOnboardingShown() {
        sharedPreferences.edit().putBoolean("onboarding", true).apply()
    }

    fun isAboutOnboardingShown(): Boolean {
        return sharedPreferences.getBoolean("about_menu_onboarding_shown", false)
    }

    /**
     * Unlike setOnboardingShown, this setter and the ones after it take the value, so passing
     * false makes the matching getter report not shown again.
     */
    fun setAboutOnboardingShown(toRead: Boolean) {
        sharedPreferences.edit().putBoolean("about_menu_onboarding_shown", toRead).apply()
    }

    fun isTrafficHistoryOnboardingShown(): Boolean {
        return sharedPreferences.getBoolean("traffic_history_menu_onboarding_shown", false)
    }

    fun setTrafficHistoryOnboardingShown(toRead: Boolean) {
        sharedPreferences.edit().putBoolean("traffic_history_menu_onboarding_shown", toRead).apply()
    }

    fun isItineraryOnboardingShown(): Boolean {
        return sharedPreferences.getBoolean("itinerary_toast", false)
    }

    fun setItineraryOnboardingShown(toRead: Boolean) {
        sharedPreferences.edit().putBoolean("itinerary_toast", toRead).apply()
    }

    fun isTripTrackerActivityOnboardingShown(): Boolean {
        return sharedPreferences.getBoolean("trip_tracker_activity_onboarding", false)
    }

    fun setTripTrackerActivityOnboardingShown(shown: Boolean) {
        sharedPreferences.edit().putBoolean("trip_tracker_activity_onboarding", shown).apply()
    }

    fun isTripTrackerOnboardingShown(): Boolean {
        return sharedPreferences.getBoolean("trip_tracker_onboarding", false)
    }

    fun setTripTrackerOnboardingShown(shown: Boolean) {
        sharedPreferences.edit().putBoolean("trip_tracker_onboarding", shown).apply()
    }

    fun isTripTrackerDiscoveryShown(): Boolean {
        return sharedPreferences.getBoolean("trip_tracker_discovery", false)
    }

    fun setTripTrackerDiscoveryShown(shown: Boolean) {
        sharedPreferences.edit().putBoolean("trip_tracker_discovery", shown).apply()
    }

    fun isSupportDialogShown(): Boolean {
        return sharedPreferences.getBoolean("support_dialog", false)
    }

    fun setSupportDialogShown(toRead: Boolean) {
        sharedPreferences.edit().putBoolean("support_dialog", toRead).apply()
    }

    fun isFundraisingCampaignShown(): Boolean {
        return sharedPreferences.getBoolean("fundraising_shown", false)
    }

    fun setFundraisingCampaignShown(toRead: Boolean) {
        sharedPreferences.edit().putBoolean("fundraising_shown", toRead).apply()
    }

    fun getItinerariesViewMode(defaultValue: Int): Int {
        return sharedPreferences.getInt("itineraries_view_mode", defaultValue)
    }

    fun setItinerariesViewMode(viewMode: Int) {
        sharedPreferences
            .edit()
            .putInt("itineraries_view_mode", viewMode)
            .apply()
    }

    /**
     * After removal, getTrafficSnoozeDate falls back to 0, the same value it returns when no
     * snooze was ever stored.
     */
    fun removeTrafficSnoozeDate() {
        sharedPreferences.edit().remove("traffic_live_snooze_date").apply()
    }

    fun getTrafficSnoozeDate(): Long {
        return sharedPreferences.getLong("traffic_live_snooze_date", 0)
    }

    fun setTrafficSnoozeDate(snoozeDate: Long) {
        sharedPreferences.edit().putLong("traffic_live_snooze_date", snoozeDate).apply()
    }

    /**
     * This is true only when the stored string equals this literal. setChangeLogShown writes the
     * same literal, so the two must change together, or this keeps returning false after a set.
     */
    fun isChangeLogShown(): Boolean {
        return "5.2.0" == sharedPreferences.getString("change_log_shown", "")
    }

    fun setChangeLogShown() {
        sharedPreferences
            .edit()
            .putString("change_log_shown", "5.2.0")
            .apply()
    }

    companion object {
        private fun getKey(key: Any): String {
            return key.javaClass.simpleName
        }
    }
}
