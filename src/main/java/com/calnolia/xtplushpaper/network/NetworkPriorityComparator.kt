/*
 * Sorts (item, capabilities) pairs by transport rank in descending order: WiFi 3, cellular 2,
 * ethernet 1, other 0. A network with several transports takes the rank of the first match in that
 * order.
 */
package com.calnolia.xtplushpaper.network

import android.net.NetworkCapabilities

import kotlin.comparisons.compareValues

/**
 * 网络优先级比较器
 * 优先级: WiFi > CELLULAR > ETHERNET > OTHER
 */
class NetworkPriorityComparator<T> : Comparator<Pair<T, NetworkCapabilities>> {
    override fun compare(
        o: Pair<T, NetworkCapabilities>,
        o1: Pair<T, NetworkCapabilities>
    ): Int {
        // The ranks are passed swapped, o1 first, so a higher-ranked o gives a negative result.
        // For example, o WiFi (3) against o1 cellular (2) compares 2 with 3, returns negative and
        // places o first.
        return compareValues(
            when { o1.second.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 3
                o1.second.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 2
                o1.second.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 1
                else -> 0 },
            when { o.second.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 3
                o.second.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 2
                o.second.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 1
                else -> 0 }
        )
    }
}
