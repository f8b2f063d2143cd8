package com.calnolia.xtplushpaper.fragment.vision

import com.google.gson.reflect.TypeToken

/**
 * Map<String, Any>的TypeToken
 * 用于解析深擎JSON源
 */
class ShenqingSourcesMapType : TypeToken<Map<String, Any>>()
