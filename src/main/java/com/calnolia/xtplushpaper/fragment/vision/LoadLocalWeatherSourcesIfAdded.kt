/*
 * Calls loadWeatherSourcesFromLocal only while the fragment is still added.
 */
package com.calnolia.xtplushpaper.fragment.vision

internal suspend fun WeatherSubscriptionFragment.loadLocalWeatherSourcesIfAdded() {
    if (!isAdded) return
    loadWeatherSourcesFromLocal()
}
