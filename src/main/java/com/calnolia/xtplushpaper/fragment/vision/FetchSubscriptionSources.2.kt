package com.calnolia.xtplushpaper.fragment.vision

import com.calnolia.xtplushpaper.data.SubscriptionSourcesResponse
import retrofit2.Response

internal class FetchSubscriptionSources(
    private val fragment: StockSubscriptionFragment
) {
    /**
     * Returns the raw Response; callers check the HTTP status and body.
     */
    suspend fun invoke(): Response<SubscriptionSourcesResponse> {
        return fragment.apiService.getSubscriptionSources()
    }
}
