/*
 * The phone's network as the host (Android) would report it under Robolectric: the active network is Wi-Fi with
 * validated internet, so the app's cloud requests (NetworkManager looks for a VALIDATED, non-E-Paper network) go
 * out, and reach the stand-ins of this folder through stubs/host/hosts. Or the phone has joined the reader's own
 * hotspot: Wi-Fi "E-Paper" with an address in 192.168.3.*, internet but not validated, beside mobile data that
 * HostConnectivity hands to the app's requests; the reader's address itself is pointed at ReaderStandIn by
 * -Dxtplushpaper.device.ip. Each join tells HostConnectivity, which calls the app's Wi-Fi callbacks as Android does.
 * Used by the start runner (joinWifi, the step wifi:<ssid>) and the tests.
 */
package com.calnolia.xtplushpaper.host

import android.Manifest
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import java.net.InetAddress
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo

object HostNetwork {
    fun connectWifi(context: Context) {
        connect(context, validated = true)
        joined(context)
    }

    /**
     * The phone's Wi-Fi joins [ssid] as the user does in the phone's settings (the start command): "E-Paper" is the
     * reader's hotspot, any other name a validated 2.4 GHz network, and mobile data is no longer asked for.
     */
    fun joinWifi(context: Context, ssid: String) {
        if (ssid == "E-Paper") return joinReaderHotspot(context)
        val cm = context.getSystemService(ConnectivityManager::class.java)
        cm.allNetworks.filter { it != cm.activeNetwork }
            .filter { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true }
            .forEach { shadowOf(cm).removeNetwork(it) }
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID("\"$ssid\"")
        shadowOf(info).setFrequency(2437)
        shadowOf(context.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        connectWifi(context)
    }

    fun joinReaderHotspot(context: Context) {
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID("\"E-Paper\"")
        shadowOf(info).setInetAddress(InetAddress.getByAddress(byteArrayOf(192.toByte(), 168.toByte(), 3, 100)))
        shadowOf(context.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        connect(context, validated = false)
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val mobile = ShadowNetwork.newInstance(2)
        shadowOf(cm).addNetwork(mobile, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(mobile, caps)
        shadowOf(cm).setLinkProperties(mobile, LinkProperties().apply { addLinkAddress(LinkAddress("10.64.0.2/16")) })
        joined(context)
    }

    private fun joined(context: Context) =
        Shadow.extract<HostConnectivity>(context.getSystemService(ConnectivityManager::class.java)).wifiJoined()

    private fun connect(context: Context, validated: Boolean) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED) // as Android has it, no VCN here
        if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }
}
