/*
 * The host's side of ConnectivityManager.requestNetwork under Robolectric. ShadowConnectivityManager only keeps a
 * requested callback; Android calls its onAvailable once a network that fits the request is up. This shadow does
 * that for requests of mobile data (TRANSPORT_CELLULAR), which the app makes while the phone is on the reader's
 * hotspot, with the mobile network that HostNetwork.joinReaderHotspot sets up. Registered in robolectric.properties.
 */
package com.calnolia.xtplushpaper.host

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager

@Implements(ConnectivityManager::class)
class HostConnectivity : ShadowConnectivityManager() {
    @Implementation
    override fun requestNetwork(request: NetworkRequest, callback: ConnectivityManager.NetworkCallback) {
        super.requestNetwork(request, callback)
        answer(request, callback)
    }

    @Implementation
    override fun requestNetwork(request: NetworkRequest, callback: ConnectivityManager.NetworkCallback, timeoutMs: Int) {
        super.requestNetwork(request, callback, timeoutMs)
        answer(request, callback)
    }

    private fun answer(request: NetworkRequest, callback: ConnectivityManager.NetworkCallback) {
        if (!request.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        cm.allNetworks.firstOrNull { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true }
            ?.let { callback.onAvailable(it) }
    }
}
