/*
 * The phone's network as the host (Android) would report it under Robolectric: the active network is Wi-Fi with
 * validated internet, so the app's cloud requests (NetworkManager looks for a VALIDATED, non-E-Paper network) go
 * out, and reach the stand-ins of this folder through stubs/host/hosts. Used by the start runner and the tests.
 */
package com.calnolia.xtplushpaper.host

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

object HostNetwork {
    fun connectWifi(context: Context) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }
}
