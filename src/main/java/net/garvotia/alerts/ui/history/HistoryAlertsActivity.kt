/*
 * Reuses the abstract alerts screen and supplies HistoryAlertViewModel as the source of its lists.
 */
package net.garvotia.alerts.ui.history

import android.app.Application
import net.garvotia.alerts.ui.AbstractAlertsActivity

class HistoryAlertsActivity : AbstractAlertsActivity() {
    override fun getViewModel(application: Application): HistoryAlertViewModel {
        return HistoryAlertViewModel(application)
    }
}
