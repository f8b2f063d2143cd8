/*
 * Gives three fragment types the same getSubscriptionSources() call, each returning the raw
 * Retrofit response unchecked.
 */
package com.calnolia.xtplushpaper.fragment.vision

import com.calnolia.xtplushpaper.data.SubscriptionSourcesResponse

import retrofit2.Response

internal suspend fun ShenqingSubscriptionFragment.fetchSubscriptionSources(): Response<SubscriptionSourcesResponse> =
    apiService.getSubscriptionSources()

/**
 * Keeps its fragment and reads the service through getApiService() on each call.
 */
internal class FetchSubscriptionSources(
    private val fragment: StockSubscriptionFragment
) {
    suspend fun invoke(): Response<SubscriptionSourcesResponse> {
        return fragment.getApiService().getSubscriptionSources()
    }
}

/**
 * 从API获取最新的source列表（包含最新的模板信息）
 */
internal suspend fun WeatherSubscriptionFragment.fetchSubscriptionSources(): Response<SubscriptionSourcesResponse> {
    return apiService.getSubscriptionSources()
}
