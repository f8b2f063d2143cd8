/*
 * Switches which subscription is active: each other active subscription is deactivated in turn,
 * and the chosen one is activated only if none of those calls fail. One resulting Result then
 * drives the main-thread UI step, which closes the popup, reloads the list and active ids from the
 * manager and shows a toast. Thrown exceptions close the popup and show a network error message.
 */
package com.calnolia.xtplushpaper.fragment.vision

import android.content.Context
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.data.SubscriptionMy
import com.calnolia.xtplushpaper.data.SubscriptionSource
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 切换激活订阅：先取消所有其他激活，再设置当前为激活
 */
internal suspend fun VisionFragment.switchSubscription(
    selectedSubscription: SubscriptionMy,
    ctx: Context,
    selectedSource: SubscriptionSource?
) {
    try {
        val otherActiveSubscriptions = mySubscriptions.filter { 
            it.sourceId != selectedSubscription.sourceId && it.isActive 
        }
        // Stops at the first failed deactivation, and earlier deactivations stay in effect; with
        // three others where the second fails, the third is never tried.
        val failedDeactivation = otherActiveSubscriptions.firstNotNullOfOrNull { other ->
            subscriptionManager.updateIsActive(other.sourceId, false).takeIf { it.isFailure }
        }
        
        // Activation runs only when no deactivation failed.
        val result = failedDeactivation ?: subscriptionManager.updateIsActive(selectedSubscription.sourceId, true)
        
        withContext(Dispatchers.Main) {
            // The fragment may have detached while suspended, and getString needs it attached.
            if (isAdded) {
                selectionPopupWindow?.dismiss()
                selectionPopupWindow = null
                
                if (result.isSuccess) {
                    // A successful result is assumed to carry the activated subscription.
                    val newActive = result.getOrNull()!!
                    // Reload the cache from the server, then read the refreshed list
                    subscriptionManager.refreshFromApi()
                    val freshList = subscriptionManager.subscriptions
                    mySubscriptions = freshList
                    // Selection is rebuilt from the server's active flags, not from
                    // selectedSubscription.
                    selectedSourceIds = freshList.filter { it.isActive }.map { it.sourceId }.toSet()
                    
                    updateAdapter()
                    updateSelectionStatus()
                    
                    Logger.d("VisionFragment", "✅ 切换激活订阅成功: ${newActive.sourceId}")
                    
                    val sourceName = selectedSource?.sourceName ?: getString(R.string.common_feature_default)
                    ToastUtils.showToast(ctx, getString(R.string.subscription_switched_to, sourceName))
                }

                // This runs only on failure, since exceptionOrNull is null on success.
                result.exceptionOrNull()?.let { error ->
                    Logger.e("VisionFragment", "❌ 切换激活订阅失败: ${error.message}")
                    // A "subscription not found" error becomes an add-subscription prompt.
                    val errorMsg = if (error.message?.contains("未找到订阅") == true) {
                        getString(R.string.vision_please_add_subscription)
                    } else {
                        "切换失败: ${error.message}"
                    }
                    ToastUtils.showToast(ctx, errorMsg)
                }
            }
        }
    } catch (e: Exception) {
        // This catches thrown exceptions, including any from refreshFromApi, not failed Results.
        Logger.e("VisionFragment", "切换激活订阅异常", e)
        withContext(Dispatchers.Main) {
            if (isAdded) {
                selectionPopupWindow?.dismiss()
                selectionPopupWindow = null
                ToastUtils.showToast(ctx, getString(R.string.subscription_operation_failed, NetworkManager.getErrorMessage(e)))
            }
        }
    }
}
