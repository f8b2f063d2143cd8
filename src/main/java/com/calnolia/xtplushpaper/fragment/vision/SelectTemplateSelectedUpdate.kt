/*
 * Sets a new personalConfig on one subscription by sending the manager's whole subscription list
 * back to the API with only that entry replaced. On success, it refreshes from the API and reloads
 * the sources. Failures, including thrown exceptions, are only logged.
 */
package com.calnolia.xtplushpaper.fragment.vision

import com.calnolia.xtplushpaper.data.SubscriptionMy
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SelectTemplateSelectedUpdate(
    private val fragment: ShenqingSubscriptionFragment,
    private val updatedSubscription: SubscriptionMy,
    private val finalPersonalConfig: Map<String, Any>
) {
    suspend fun run() {
        try {
            NetworkManager.prepareNetworkForApiRequest()
            
            val allSubs = fragment.subscriptionManager.subscriptions
            // Entries are matched by id and all others pass through unchanged; if no id matches,
            // the list is sent unmodified.
            val updatedAllSubs = allSubs.map { sub ->
                if (sub.id == updatedSubscription.id) {
                    // toMap takes a copy, so later changes to the caller's map don't reach the
                    // list being sent.
                    sub.copy(personalConfig = finalPersonalConfig.toMap())
                } else {
                    sub
                }
            }
            // The network call runs on the IO dispatcher while run suspends until it returns.
            val selectedResponse = withContext(Dispatchers.IO) {
                fragment.subscriptionManager.updateSubscriptionsToApi(updatedAllSubs)
            }
            // Needs both an HTTP success status and a body whose success flag is true; a null body
            // counts as failure.
            if (selectedResponse.isSuccessful && selectedResponse.body()?.success == true) {
                Logger.d("ShenqingSubscriptionFragment", "✅ 已将 data 中的 selected 字段设置为 true")
                fragment.subscriptionManager.refreshFromApi()
                fragment.loadShenqingSources()
            } else {
                Logger.e("ShenqingSubscriptionFragment", "❌ 更新 data 中的 selected 字段失败")
            }
        } catch (e: Exception) {
            Logger.e("ShenqingSubscriptionFragment", "更新 data 添加 selected 字段失败", e)
        }
    }
}
