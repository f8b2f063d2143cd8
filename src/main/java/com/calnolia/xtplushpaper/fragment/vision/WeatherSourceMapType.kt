/*
 * Gson TypeToken capturing Map<String, Any>, so the generic type survives erasure.
 */
package com.calnolia.xtplushpaper.fragment.vision

import com.google.gson.reflect.TypeToken

class WeatherSourceMapType : TypeToken<Map<String, Any>>()
