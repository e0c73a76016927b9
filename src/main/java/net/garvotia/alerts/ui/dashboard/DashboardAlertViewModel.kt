/*
 * Gives the base dashboard view model its three alert lists straight from the repository, with no
 * filtering here.
 */
package net.garvotia.alerts.ui.dashboard

import android.app.Application

import net.garvotia.alerts.data.model.Alert

class DashboardAlertViewModel(application: Application) :
    BaseDashboardAlertViewModel(application) {

    override fun getInstantAlerts(): List<Alert> = alertsRepository.getInstantOngoing()
    /**
     * Ongoing alerts come from the forecast-ongoing query, and instant alerts from the instant
     * one.
     */
    override fun getOngoingAlerts(): List<Alert> = alertsRepository.getForecastOngoing()
    override fun getComingAlerts(): List<Alert> = alertsRepository.getForecast()
}
