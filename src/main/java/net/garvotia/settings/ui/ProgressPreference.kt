/*
 * Progress operations a preference offers: show or hide progress, optionally cancelable, and swap
 * its titles.
 */
package net.garvotia.settings.ui

interface ProgressPreference {
    fun showProgress(cancelable: Boolean)

    fun showProgress(progressValue: Int, cancelable: Boolean)

    fun hideProgress()

    fun setTitle(titleResId: Int)

    fun setProgressTitle(titleResId: Int)

    fun setEnabled(enabled: Boolean)
}
