package com.calnolia.xtplushpaper.fragment.vision

import com.google.gson.reflect.TypeToken

/**
 * Gson TypeToken 辅助类，用于反序列化多源天气JSON。
 */
class WeatherSourcesTypeToken : TypeToken<Map<String, Any>>()
