/*
 * Fetches subscription sources from apiService and returns the raw Retrofit Response, whose status
 * and body the caller must check.
 */
package com.calnolia.xtplushpaper.fragment.vision

import com.calnolia.xtplushpaper.data.SubscriptionSourcesResponse
import retrofit2.Response

internal suspend fun RssSubscriptionFragment.fetchSubscriptionSources():
    Response<SubscriptionSourcesResponse> =
    apiService.getSubscriptionSources()
