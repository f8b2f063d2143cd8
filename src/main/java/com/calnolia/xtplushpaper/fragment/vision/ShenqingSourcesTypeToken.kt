package com.calnolia.xtplushpaper.fragment.vision

import com.google.gson.reflect.TypeToken

/**
 * 深擎订阅源数据类型标记
 */
class ShenqingSourcesTypeToken : TypeToken<Map<String, Any>>()
