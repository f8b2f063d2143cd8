/*
 * Sends the updated subscription list to the server and returns the raw response for the caller to
 * check.
 */
package com.calnolia.xtplushpaper.fragment.vision

import com.calnolia.xtplushpaper.data.SubscriptionMy
import com.calnolia.xtplushpaper.data.UpdateSubscriptionResponse
import com.calnolia.xtplushpaper.network.NetworkManager

import retrofit2.Response

/**
 * Shenqing 侧提交订阅配置到远端。
 */
internal suspend fun ShenqingSubscriptionFragment.updateSubscriptionsRemote(
    updatedSubscriptions: List<SubscriptionMy>,
): Response<UpdateSubscriptionResponse> {
    // Called first so network preparation finishes before the update request is sent.
    NetworkManager.prepareNetworkForApiRequest()
    return apiService.updateSubscription(updatedSubscriptions)
}
