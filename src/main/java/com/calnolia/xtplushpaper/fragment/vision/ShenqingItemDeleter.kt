/*
 * Deletes one shenqing item from a subscription. The removal runs on the IO dispatcher, and its
 * Result is handed to ShenqingDeleteResultHandler on the main dispatcher. Failures carried inside
 * the Result go to that handler, while thrown exceptions are logged and reported through
 * ShenqingDeleteFailureHandler.
 */
package com.calnolia.xtplushpaper.fragment.vision

import com.calnolia.xtplushpaper.data.ShenqingItem
import com.calnolia.xtplushpaper.data.SubscriptionMy
import com.calnolia.xtplushpaper.utils.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 深擎订阅项删除处理器
 */
class ShenqingItemDeleter(
    private val fragment: ShenqingSubscriptionFragment,
    private val subscription: SubscriptionMy,
    private val item: ShenqingItem
) {
    suspend fun delete() {
        try {
            // An item with no shenqingId returns at once: nothing is removed, logged or shown.
            val shenqingId = item.shenqingId ?: return

            val result = withContext(Dispatchers.IO) {
                ShenqingItemRemover(
                    fragment = fragment,
                    subscription = subscription,
                    shenqingId = shenqingId
                ).remove()
            }
            withContext(Dispatchers.Main) {
                ShenqingDeleteResultHandler(
                    fragment = fragment,
                    shenqingId = shenqingId
                ).handle(result)
            }
        } catch (e: Exception) {
            Logger.e("ShenqingSubscriptionFragment", "删除深擎订阅项异常", e)
            withContext(Dispatchers.Main) {
                ShenqingDeleteFailureHandler(fragment).handle()
            }
        }
    }
}
