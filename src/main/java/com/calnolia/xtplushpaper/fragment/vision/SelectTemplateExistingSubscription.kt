/*
 * Refreshes the subscription manager from the API, then returns the subscription matching the
 * fragment's source id, or null if none matches.
 */
package com.calnolia.xtplushpaper.fragment.vision

class SelectTemplateExistingSubscription(
    private val fragment: ShenqingSubscriptionFragment
) {
    suspend fun run(): com.calnolia.xtplushpaper.data.SubscriptionMy? {
        fragment.subscriptionManager.refreshFromApi()
        var subscriptionMy = fragment.subscriptionManager.findSubscriptionBySourceId(fragment.source.id)
        return subscriptionMy
    }
}
