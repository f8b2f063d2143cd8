/*
 * Waits for a cellular network in AP mode and hands it to a blocked caller. The first cellular
 * network that becomes available is stored in the shared foundNetwork holder and the latch is
 * released. If no network is available, the latch is also released, with foundNetwork left as it
 * was.
 */
package com.calnolia.xtplushpaper.network

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import com.calnolia.xtplushpaper.utils.Logger

import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

/**
 * AP 模式下专用的移动网络监听器。
 */
class CellularApModeCallback(
    private val cm: ConnectivityManager,
    private val foundNetwork: Ref.ObjectRef<Network?>,
    private val latch: CountDownLatch
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        // A network whose capabilities can't be read is ignored, and so is a non-cellular one; in
        // both cases the latch stays held.
        val capabilities = cm.getNetworkCapabilities(network) ?: return
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            Logger.d("NetworkManager", "✅ [AP模式] 移动网络可用: $network")
            foundNetwork.element = network
            latch.countDown()
        }
    }

    override fun onLost(network: Network) {
        Logger.w("NetworkManager", "⚠️ [AP模式] 移动网络丢失: $network")
        // Losing any network other than NetworkManager's cached internet network is only logged.
        if (NetworkManager.internetNetwork == network) {
            NetworkManager.clearNetworkCache()
        }
    }

    override fun onUnavailable() {
        Logger.e("NetworkManager", "❌ [AP模式] 移动网络不可用")
        latch.countDown()
    }
}
