package com.calnolia.xtplushpaper.fragment.vision

import com.calnolia.xtplushpaper.data.SubscriptionSourcesResponse

import retrofit2.Response

/**
 * Returns the raw Response; callers check isSuccessful and body themselves.
 */
internal suspend fun ShenqingSubscriptionFragment.fetchSubscriptionSources(): Response<SubscriptionSourcesResponse> =
    apiService.getSubscriptionSources()
