/*
 * Asks subscriptionManager to remove, from this subscription, the item whose city_code field
 * equals cityCode, and returns its Result unchanged.
 */
package com.calnolia.xtplushpaper.fragment.vision

import com.calnolia.xtplushpaper.data.SubscriptionMy

internal suspend fun WeatherSubscriptionFragment.removeSubscriptionItem(
    subscription: SubscriptionMy,
    cityCode: String
): Result<SubscriptionMy?> {
    return subscriptionManager.removeItemFromSubscription(
        subscription.id,
        "city_code",
        cityCode
    )
}
