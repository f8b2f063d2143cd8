package com.calnolia.xtplushpaper.fragment.vision

import com.google.gson.reflect.TypeToken

/**
 * 类型令牌
 */
class StockSourcesTypeToken internal constructor() : TypeToken<Map<String, Any>>()
