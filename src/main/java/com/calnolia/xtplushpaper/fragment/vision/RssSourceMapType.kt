package com.calnolia.xtplushpaper.fragment.vision

import com.google.gson.reflect.TypeToken

// Gson type token for deserializing a generic string-keyed map
class RssSourceMapType : TypeToken<Map<String, Any>>()
