/*
 * Opens the alert list screen backed by a DailyAlertViewModel built from the given Application.
 */
package net.garvotia.alerts.ui.daily

import android.app.Application
import net.garvotia.alerts.ui.AbstractAlertsActivity

class DailyAlertsActivity : AbstractAlertsActivity() {

    override fun getViewModel(application: Application): DailyAlertViewModel {
        return DailyAlertViewModel(application)
    }

}
