package com.calnolia.xtplushpaper.fragment.vision

import com.calnolia.xtplushpaper.data.SubscriptionSourcesResponse

import retrofit2.Response

/**
 * 从API获取最新的source列表（包含最新的模板信息）
 */
internal suspend fun WeatherSubscriptionFragment.fetchSubscriptionSources(): Response<SubscriptionSourcesResponse> {
    return apiService.getSubscriptionSources()
}
