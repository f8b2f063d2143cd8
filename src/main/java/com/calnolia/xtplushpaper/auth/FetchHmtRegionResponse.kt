/*
 * Calls the API's region check for a coordinate pair and returns its Retrofit response.
 */
package com.calnolia.xtplushpaper.auth

import com.calnolia.xtplushpaper.data.CheckHmtRegionResponse
import com.calnolia.xtplushpaper.network.NetworkManager
import retrofit2.Response

internal suspend fun fetchHmtRegionResponse(
    lat: Double,
    lng: Double
): Response<CheckHmtRegionResponse>? {
    // Any exception thrown by the call becomes a null result.
    return runCatching {
        NetworkManager.apiService.checkHmtRegion(lat, lng)
    }.getOrNull()
}
