/*
 * Reports, from the capabilities of the active network, whether it offers internet access and
 * whether it runs over Wi-Fi. With no active network, both answers are false.
 */
package net.garvotia.core.domain

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object Connectivity {

    private fun capabilities(context: Context): NetworkCapabilities? {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
    }

    fun isConnected(context: Context): Boolean =
        capabilities(context)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    /**
     * Doesn't check the internet capability, so a Wi-Fi network without internet access still
     * gives true.
     */
    fun isConnectedWifi(context: Context): Boolean =
        capabilities(context)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
}
