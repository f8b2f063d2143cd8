/*
 * Has the same fields as WeatherResponse but is a separate type, and only success is required.
 */
package com.calnolia.xtplushpaper.data

data class WidgetDataResponse(
    val success: Boolean,
    val weather: WeatherData? = null,
    val date: DateData? = null,
    val daily_quote: DailyQuote? = null,
    val message: String? = null
)
