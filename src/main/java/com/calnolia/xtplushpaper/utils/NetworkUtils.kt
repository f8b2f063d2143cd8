package com.calnolia.xtplushpaper.utils

import android.content.Context
import com.calnolia.xtplushpaper.network.NetworkManager

/**
 * 网络可用性检查，与 NetworkManager.isInternetAvailable() 为同一检查
 * （排除 E-Paper 热点，只认带 INTERNET + VALIDATED 的网络）
 */
object NetworkUtils {

    /**
     * The context is the caller's; NetworkManager reads its own application context, set by
     * NetworkManager.initialize(), and reports no network before that.
     */
    fun isNetworkAvailable(context: Context): Boolean = NetworkManager.isInternetAvailable()
}
