/*
 * Applies a fetched subscription list to the fragment. It finds the entry for the current source
 * and reads its personal config as a map. From that map it marks the chosen template and rebuilds
 * the item list, then pushes both to the UI. A failed fetch loads local sources instead.
 */
package com.calnolia.xtplushpaper.fragment.vision

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.calnolia.xtplushpaper.data.ShenqingItem
import com.calnolia.xtplushpaper.data.SubscriptionMy
import com.calnolia.xtplushpaper.utils.Logger

/**
 * 处理远程订阅配置的拉取结果，刷新 Shenqing 列表与模板 UI；失败时改为从本地加载。
 */
internal fun ShenqingSubscriptionFragment.applyRefreshedSubscriptions(refreshResult: Result<List<SubscriptionMy>>) {
    // A detached fragment returns here, so neither the success path nor the failure path touches
    // the adapter.
    if (!isAdded) return
    if (refreshResult.isSuccess) {
        val refreshedSubscriptions = refreshResult.getOrNull() ?: emptyList()
        // Null when no entry matches source.id, which leads to the empty-list branch below.
        subscriptionMy = refreshedSubscriptions.find { it.sourceId == source.id }

        val config = subscriptionMy?.personalConfig
        if (config != null) {
            try {
                // Round-trips through JSON so that personalConfig can be read as a string-keyed
                // map.
                val configJson = Gson().toJson(config)
                val configData = Gson().fromJson<Map<String, Any>>(
                    configJson,
                    ShenqingSourcesTypeToken().type
                )
                val selectedTemplateCode = configData["template_code"] as? String
                // Selects only the template whose code matches, so an unknown code leaves none
                // selected. With no code, three templates become true, false, false.
                if (selectedTemplateCode != null && templates.isNotEmpty()) {
                    templates = templates.map { template ->
                        template.copy(select = template.templateCode == selectedTemplateCode)
                    }
                    updateTemplateUI()
                } else if (templates.isNotEmpty()) {
                    templates = templates.mapIndexed { index, template ->
                        template.copy(select = index == 0)
                    }
                    updateTemplateUI()
                }

                val dataArray = configData["data"] as? List<Map<String, Any>>
                // Cleared first, so a missing data entry yields an empty list rather than stale
                // items.
                shenqingItems.clear()
                dataArray?.forEach { item ->
                    val shenqingId = item["shenqing_id"] as? String
                    // Items without a non-blank shenqing_id are skipped, and a missing selected
                    // value defaults to false.
                    if (shenqingId.isNullOrBlank()) {
                        Logger.d("ShenqingSubscriptionFragment", "跳过占位对象（没有 shenqing_id）")
                        return@forEach
                    }
                    val selected = item["selected"] as? Boolean ?: false
                    shenqingItems.add(
                        ShenqingItem(
                            selected = selected,
                            shenqingId = shenqingId,
                            shenqingName = item["shenqing_name"] as? String
                        )
                    )
                }
                adapter.submitList(shenqingItems.toList())
                Logger.d("ShenqingSubscriptionFragment", "✅ 加载Shenqing源列表成功: ${shenqingItems.size} 个")
            } catch (e: Exception) {
                // Any parse or cast error also discards the items already added.
                Logger.e("ShenqingSubscriptionFragment", "解析Shenqing配置失败", e)
                shenqingItems.clear()
                adapter.submitList(emptyList())
            }
        } else {
            shenqingItems.clear()
            adapter.submitList(emptyList())
            Logger.d("ShenqingSubscriptionFragment", "没有订阅配置，显示空列表")
        }
    }
    // Non-null only for a failed result, so local loading runs only in that case.
    refreshResult.exceptionOrNull()?.let {
        Logger.e("ShenqingSubscriptionFragment", "❌ 获取订阅配置失败: ${it.message}")
        loadShenqingSourcesFromLocal()
    }
}
