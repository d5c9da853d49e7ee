/*
 * Requests a Wi-Fi network by SSID, with a WPA2 passphrase when one is given, and when it comes up
 * binds the whole process to it so the probe of the dongle's root URL goes over that link; the
 * callback gets true when the probe gets any HTTP answer, false when the probe fails or no such
 * network becomes available.
 */
package com.taltero.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import org.json.JSONObject

/** Moves the phone onto the dongle's Wi-Fi network and calls back whether the dongle answers there. */
class WifiOperations(private val context: Context, private val callback: (Boolean) -> Unit) {

    fun switchWifi(network: String, ip: String, password: String?) {
        val specifier = WifiNetworkSpecifier.Builder().setSsid(network)
        if (password != null) specifier.setWpa2Passphrase(password)
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .setNetworkSpecifier(specifier.build())
            .build()

        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.requestNetwork(request, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                connectivityManager.bindProcessToNetwork(network)
                // The probe's answer arrives on an OkHttp thread, so callback runs there.
                handleFetchDongleMessage(JSONObject().put("url", "http://$ip/").toString()) { callback(it != null) }
            }

            override fun onUnavailable() {
                callback(false)
            }
        })
    }
}
