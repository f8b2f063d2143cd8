package com.calnolia.xtplushpaper.fragment.vision

import com.google.gson.reflect.TypeToken

// Gson TypeToken 用于解析 Map 类型
class SubscriptionMapTypeToken internal constructor() : TypeToken<Map<String, Any>>()
