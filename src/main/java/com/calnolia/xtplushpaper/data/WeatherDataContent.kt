/*
 * Pairs optional city and condition data, either of which defaults to null when absent.
 */
package com.calnolia.xtplushpaper.data

data class WeatherDataContent(
    val city: CityData? = null,
    val condition: ConditionData? = null
)
