/*
 * Turns latitude and longitude into strings for apiService's weather lookup and returns the raw
 * Retrofit response unchanged.
 */
package com.calnolia.xtplushpaper.dialog

import com.calnolia.xtplushpaper.data.WeatherResponse
import retrofit2.Response

internal suspend fun AddWeatherAddressDialog.fetchWeather(lat: Double, lon: Double): Response<WeatherResponse> {
    return apiService.getWeatherByLocation(lat.toString(), lon.toString())
}
