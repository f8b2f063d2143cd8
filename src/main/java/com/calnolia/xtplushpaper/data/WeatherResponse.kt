/*
 * Bundles weather, date and daily quote under a required success flag, with an optional message.
 */
package com.calnolia.xtplushpaper.data

data class WeatherResponse(
    val success: Boolean,
    val weather: WeatherData? = null,
    val date: DateData? = null,
    val daily_quote: DailyQuote? = null,
    val message: String? = null
)
