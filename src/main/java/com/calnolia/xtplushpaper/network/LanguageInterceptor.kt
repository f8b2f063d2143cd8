/*
 * Adds an Accept-Language header to each outgoing OkHttp request that
 * SmartNetworkSelector.isDeviceApi does not flag as a device API. Flagged URLs pass through
 * untouched. The header value comes from the device's first configured locale, reduced to one of
 * zh-CN, zh-TW, ja or en.
 */
package com.calnolia.xtplushpaper.network

import android.content.Context
import com.calnolia.xtplushpaper.utils.Logger
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 语言请求头拦截器
 * 
 * 自动为 HTTP 请求添加 Accept-Language 请求头
 */
class LanguageInterceptor(private val context: Context) : Interceptor {
    
    private val tag = "LanguageInterceptor"
    
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // The URL string is used both for the device-API check and for the log lines.
        val url = originalRequest.url.toString()
        
        // 本地设备 API 请求，跳过添加语言头
        if (SmartNetworkSelector.isDeviceApi(url)) {
            Logger.d(tag, "本地设备请求，跳过添加 Accept-Language: $url")
            return chain.proceed(originalRequest)
        }
        
        // 获取当前界面语言
        val acceptLanguage = getAcceptLanguage(context)
        
        // 添加 Accept-Language 请求头
        val newRequest = originalRequest.newBuilder()
            .header("Accept-Language", acceptLanguage)
            .build()
        
        Logger.d(tag, "添加 Accept-Language: $acceptLanguage (URL: $url)")
        
        // The rebuilt request is passed on, not the original, so later interceptors and the server
        // see the header.
        return chain.proceed(newRequest)
    }
    
    /**
     * 获取 HTTP Accept-Language 格式的语言标识
     * 
     * @param context Android Context
     * @return Accept-Language 格式字符串，如 "zh-CN", "en", "ja"
     */
    private fun getAcceptLanguage(context: Context): String {
        // locales[0] is the user's top-priority locale.
        val locale = context.resources.configuration.locales[0]
        val language = locale.language.lowercase()
        val country = locale.country.uppercase()
        
        // The simplified branch is checked first, so zh-Hans-TW yields zh-CN. zh-HK yields zh-TW.
        // A bare zh with no country or script, or any other language such as fr-FR, falls through
        // to en.
        return when {
            // 中文简体：根据国家/地区或脚本判断
            language == "zh" && (country == "CN" || country == "SG" || locale.script == "Hans") -> "zh-CN"
            // 中文繁体：根据国家/地区或脚本判断
            language == "zh" && (country == "TW" || country == "HK" || country == "MO" || locale.script == "Hant") -> "zh-TW"
            // 日文
            language == "ja" -> "ja"
            // 默认英文
            else -> "en"
        }
    }
}
