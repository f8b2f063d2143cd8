package com.calnolia.xtplushpaper.utils

import android.net.Uri
import java.net.URLDecoder
import org.json.JSONException
import org.json.JSONObject

/**
 * 设备二维码内容解析：返回设备信息 JSON（ble_mac、version、brand、device_id 等字段）
 *
 * 支持明文 JSON、URL 编码的 JSON，以及 v= 参数携带上述内容的 URL。
 * 其他内容（如加密后的 v= 数据）无法解析，返回 null，调用方随后使用原始内容。
 */
object QRCodeDecoder {

    fun parseDeviceInfo(content: String): String? {
        val text = content.trim()
        if (text.startsWith("http://", ignoreCase = true) || text.startsWith("https://", ignoreCase = true)) {
            val v = Uri.parse(text).getQueryParameter("v") ?: return null
            return parseDeviceInfo(v)
        }
        jsonObjectText(text)?.let { return it }
        // A v= value cut out of the URL by hand is still percent-encoded.
        if (!text.contains('%')) return null
        return try {
            jsonObjectText(URLDecoder.decode(text, "UTF-8"))
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    private fun jsonObjectText(text: String): String? = try {
        JSONObject(text)
        text
    } catch (e: JSONException) {
        null
    }
}
