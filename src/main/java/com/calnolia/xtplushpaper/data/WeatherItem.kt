/*
 * Describes one weather entry, with Gson's SerializedName mapping snake_case JSON keys onto
 * camelCase properties.
 */
package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

/**
 * Only selected is required, while temperatures and coordinates are strings, so callers must parse
 * them before doing arithmetic.
 */
data class WeatherItem(
    @SerializedName("selected") val selected: Boolean,
    @SerializedName("city_name") val cityName: String? = null,
    @SerializedName("city_code") val cityCode: String? = null,
    @SerializedName("weather_desc") val weatherDesc: String? = null,
    @SerializedName("current_temp") val currentTemp: String? = null,
    @SerializedName("min_temp") val minTemp: String? = null,
    @SerializedName("max_temp") val maxTemp: String? = null,
    @SerializedName("lat") val lat: String? = null,
    @SerializedName("lon") val lon: String? = null
)
