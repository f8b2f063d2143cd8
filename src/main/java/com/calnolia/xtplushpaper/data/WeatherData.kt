/*
 * Holds a weather result: a numeric code plus optional data, message and rc.
 */
package com.calnolia.xtplushpaper.data

data class WeatherData(
    val code: Int,
    val data: WeatherDataContent? = null,
    val msg: String? = null,
    val rc: RcData? = null
)
