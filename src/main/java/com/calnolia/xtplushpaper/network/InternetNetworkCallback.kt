/*
 * Keeps NetworkManager's cached internet network current from the callbacks of a held network
 * request. When a network becomes available, it is skipped if it is the E-Paper WiFi. If it is
 * validated, it goes straight to updateCacheIfBetter. If it is unvalidated cellular, it is first
 * woken and tested, and is cached only if that succeeds. Losing the cached network clears the
 * cache, resets isResidentNetworkRequestActive and schedules a fresh request on the main looper.
 */
package com.calnolia.xtplushpaper.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper

import com.calnolia.xtplushpaper.utils.Logger

class InternetNetworkCallback(
    private val cm: ConnectivityManager,
    private val context: Context
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        val capabilities = cm.getNetworkCapabilities(network) ?: return
        val typeName = NetworkManager.getNetworkTypeName(capabilities)
        val isValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val hasCellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)

        Logger.d("NetworkManager", "🌐 [常驻网络] 可用: $network ($typeName, validated=$isValidated)")

        // The E-Paper check runs before the validated check, so a validated E-Paper WiFi is not
        // cached here.
        if (NetworkManager.isEPaperWiFi(network, cm)) {
            Logger.w("NetworkManager", "⚠️ [常驻网络] 这是E-Paper WiFi，跳过")
            return
        }

        // An unvalidated network without cellular transport is logged and left uncached.
        if (isValidated) {
            // 网络已激活且可用，直接更新缓存
            NetworkManager.updateCacheIfBetter(network, capabilities, cm)
        } else if (hasCellular) {
            // 🔥 移动网络被系统归类为休眠状态，尝试主动唤醒
            Logger.d("NetworkManager", "🔥 [常驻网络] 检测到休眠的移动网络，尝试唤醒...")
            if (NetworkManager.wakeUpAndTestCellularNetwork(network)) {
                Logger.d("NetworkManager", "✅ [常驻网络] 移动网络唤醒成功")
                NetworkManager.updateCacheIfBetter(network, capabilities, cm)
            } else {
                Logger.w("NetworkManager", "❌ [常驻网络] 移动网络唤醒失败")
            }
        }
    }

    override fun onLost(network: Network) {
        Logger.w("NetworkManager", "⚠️ [常驻网络] 丢失: $network")
        // Losing any network other than the cached one is only logged; the cache and the request
        // flag stay as they are.
        if (NetworkManager.internetNetwork == network) {
            Logger.w("NetworkManager", "🔄 [常驻网络] 自动重连...")
            NetworkManager.clearNetworkCache()
            NetworkManager.isResidentNetworkRequestActive = false // 允许重新申请
            // The re-request runs on the main looper 3000 ms later, not inside this callback.
            Handler(Looper.getMainLooper()).postDelayed({ NetworkManager.requestAndHoldInternetNetwork(context) }, 3000)
        }
    }

    override fun onUnavailable() {
        Logger.e("NetworkManager", "❌ [常驻网络] 无可用网络")
        // Unlike onLost, this clears the cache and the flag but schedules no retry.
        NetworkManager.clearNetworkCache()
        NetworkManager.isResidentNetworkRequestActive = false
    }

    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        val typeName = NetworkManager.getNetworkTypeName(capabilities)
        val isValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val hasCellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)

        Logger.d("NetworkManager", "📡 [常驻网络] 能力变化: $network ($typeName, validated=$isValidated)")

        // Here the E-Paper check applies only to validated networks. An unvalidated cellular
        // network goes to the wake-up branch below without that check.
        if (isValidated && !NetworkManager.isEPaperWiFi(network, cm)) {
            // 网络变为可用状态，直接更新缓存
            NetworkManager.updateCacheIfBetter(network, capabilities, cm)
        } else if (hasCellular && !isValidated) {
            // 🔥 移动网络出现但仍是休眠状态，尝试重新唤醒
            Logger.d("NetworkManager", "🔥 [常驻网络] 移动网络失去VALIDATED，尝试重新唤醒...")
            if (NetworkManager.wakeUpAndTestCellularNetwork(network)) {
                NetworkManager.updateCacheIfBetter(network, capabilities, cm)
            }
        }
    }
}
