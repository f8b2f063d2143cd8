/*
 * Asks the subscription manager to set one item's selected flag in the given subscription, with
 * the item identified by shenqingId under the "shenqing_id" key. Returns the manager's Result.
 */
package com.calnolia.xtplushpaper.fragment.vision

class SetAllItemsSelectedResult(
    private val fragment: ShenqingSubscriptionFragment,
    private val subscription: com.calnolia.xtplushpaper.data.SubscriptionMy,
    private val shenqingId: String,
    private val selected: Boolean
) {
    suspend fun run(): Result<com.calnolia.xtplushpaper.data.SubscriptionMy> {
        val result = fragment.subscriptionManager.updateItemSelected(
            subscription.id, shenqingId, selected, "shenqing_id"
        )
        return result
    }
}
