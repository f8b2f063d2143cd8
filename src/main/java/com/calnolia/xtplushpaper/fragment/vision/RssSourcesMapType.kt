package com.calnolia.xtplushpaper.fragment.vision

import com.google.gson.reflect.TypeToken

/**
 * 反序列化订阅配置 JSON 用的 [Map] 类型。
 */
internal class RssSourcesMapType : TypeToken<Map<String, Any>>()
