/*
 * The host's side of ConnectivityManager.requestNetwork under Robolectric. ShadowConnectivityManager only keeps a
 * requested callback; Android calls its onAvailable once a network that fits the request is up. This shadow does
 * that for requests of mobile data (TRANSPORT_CELLULAR), which the app makes while the phone is on the reader's
 * hotspot, with the mobile network that HostNetwork.joinReaderHotspot sets up. A request that names Wi-Fi
 * (TRANSPORT_WIFI) hears onAvailable for the phone's Wi-Fi when the request is made and each time the phone joins a
 * Wi-Fi (HostNetwork), after onLost for the one it left, as long as the Wi-Fi satisfies it
 * (NetworkRequest.canBeSatisfiedBy; a specifier of another SSID does not). Requests that name no transport are left
 * as ShadowConnectivityManager keeps them. Registered in robolectric.properties.
 */
package com.calnolia.xtplushpaper.host

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager

@Implements(ConnectivityManager::class)
class HostConnectivity : ShadowConnectivityManager() {
    init {
        // Wi-Fi callbacks are called here as Android calls them, so ShadowConnectivityManager does not call them again
        // when HostNetwork changes the Wi-Fi's capabilities.
        System.setProperty("robolectric.notifyCapabilityChanges", "false")
    }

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
        if (request.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            synchronized(wifiRequests) { wifiRequests[callback] = request }
            return offerWifi(callback, request)
        }
        if (!request.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        cm.allNetworks.firstOrNull { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true }
            ?.let { callback.onAvailable(it) }
    }

    /** The phone has joined a Wi-Fi: callbacks lose the one they had, then hear the new one if it satisfies them. */
    fun wifiJoined() {
        val (lost, requests) = synchronized(wifiRequests) {
            // Callbacks that were unregistered, or belong to an earlier test, hear nothing more.
            val registered = networkCallbacks.toSet()
            wifiRequests.keys.retainAll(registered)
            heard.keys.retainAll(registered)
            (heard.toList() to wifiRequests.toList()).also { heard.clear() }
        }
        lost.forEach { (callback, network) -> callback.onLost(network) }
        requests.forEach { (callback, request) -> offerWifi(callback, request) }
    }

    private fun offerWifi(callback: ConnectivityManager.NetworkCallback, request: NetworkRequest) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val wifi = cm.activeNetwork ?: return
        val caps = cm.getNetworkCapabilities(wifi) ?: return
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || !request.canBeSatisfiedBy(caps)) return
        synchronized(wifiRequests) { heard[callback] = wifi }
        callback.onAvailable(wifi)
    }

    companion object {
        /** Each Wi-Fi request, and the Wi-Fi network its callback last heard onAvailable for (one phone, as the shadow's). */
        private val wifiRequests = mutableMapOf<ConnectivityManager.NetworkCallback, NetworkRequest>()
        private val heard = mutableMapOf<ConnectivityManager.NetworkCallback, Network>()
    }
}
