/*
 * Forwards the RSS parse request to the dialog's apiService and returns the raw Retrofit response
 * for callers to check.
 */
package com.calnolia.xtplushpaper.dialog

import com.calnolia.xtplushpaper.data.RssParseRequest
import com.calnolia.xtplushpaper.data.RssParseResponse
import retrofit2.Response

/**
 * 调用 API 解析 RSS URL
 */
internal suspend fun AddSubscriptionSourceDialog.fetchRssUrl(
    request: RssParseRequest
): Response<RssParseResponse> {
    return apiService.parseRss(request)
}
