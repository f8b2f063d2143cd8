/*
 * Resolves hostnames for OkHttp through one Android Network, so lookups go through that network
 * instead of the default one.
 */
package com.calnolia.xtplushpaper.wifi

import android.net.Network
import okhttp3.Dns
import java.net.InetAddress

/**
 * 自定义 DNS 解析器
 * 通过指定的 Network 对象进行解析
 */
class NetworkDns(private val network: Network) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        val addresses = network.getAllByName(hostname)
        return addresses.toList()
    }
}
