/*
 * Hides the loading indicator, then passes a region-check response to the activity's handler.
 */
package com.calnolia.xtplushpaper.auth

import com.calnolia.xtplushpaper.data.CheckHmtRegionResponse
import retrofit2.Response

internal fun LoginActivity.handleRegionResponse(response: Response<CheckHmtRegionResponse>) {
    showLoading(false)
    handleHmtRegionResponse(response)
}
