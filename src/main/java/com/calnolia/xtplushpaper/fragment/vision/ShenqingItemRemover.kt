/*
 * Asks the fragment's subscriptionManager to remove the item whose shenqing_id field equals
 * shenqingId from this subscription, and returns that call's Result as it is.
 */
package com.calnolia.xtplushpaper.fragment.vision

import com.calnolia.xtplushpaper.data.SubscriptionMy

/**
 * 订阅项移除器
 */
class ShenqingItemRemover(
    private val fragment: ShenqingSubscriptionFragment,
    private val subscription: SubscriptionMy,
    private val shenqingId: String
) {
    suspend fun remove(): Result<SubscriptionMy?> {
        return fragment.subscriptionManager.removeItemFromSubscription(
            subscription.id,
            "shenqing_id",
            shenqingId
        )
    }
}
