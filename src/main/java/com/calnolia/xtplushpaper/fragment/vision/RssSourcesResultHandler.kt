/*
 * Turns the fetched subscription list into fragment state: it finds the subscription for the
 * current source, reads its personalConfig as a generic map, sets the template selection and
 * rebuilds rssItems for the adapter. No matching subscription, a missing config or any parse error
 * leaves an empty list. A failed fetch falls back to loadRssSourcesFromLocal.
 */
package com.calnolia.xtplushpaper.fragment.vision

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.calnolia.xtplushpaper.data.RssSubscriptionItem
import com.calnolia.xtplushpaper.data.SubscriptionMy
import com.calnolia.xtplushpaper.utils.Logger

/**
 * 处理订阅配置获取结果。
 */
internal suspend fun RssSubscriptionFragment.handleRssSourcesResult(
    refreshResult: Result<List<SubscriptionMy>>
) {
    if (!isAdded) return
    refreshResult.onSuccess { subscriptions ->
        val mySubscription = subscriptions.find { it.sourceId == source.id }
        subscriptionMy = mySubscription
        
        val config = mySubscription?.personalConfig
        if (mySubscription != null && config != null) {
            try {
                val gson = Gson()
                // personalConfig goes through JSON and back so that its fields can be read by key
                // whatever its declared type.
                val configJson = gson.toJson(config)
                val type = RssSourceMapType().type
                val configMap = gson.fromJson<Map<String, Any>>(configJson, type)
                
                // 优先使用从接口返回的template_code
                // 如果没有，就选中前端原有模板列表的第一个模板
                val configTemplateCode = configMap["template_code"] as? String
                // Example: config template_code "b" with templates a, b, c selects only b; with no
                // code, only a is selected. An empty template list is left untouched.
                if (configTemplateCode != null && templates.isNotEmpty()) {
                    templates = templates.map { item ->
                        item.copy(select = item.templateCode == configTemplateCode)
                    }
                    updateTemplateUI()
                } else if (templates.isNotEmpty()) {
                    // 如果没有template_code，就选中前端原有模板列表的第一个模板
                    templates = templates.mapIndexed { index, item ->
                        item.copy(select = index == 0)
                    }
                    updateTemplateUI()
                }
                
                val dataList = configMap["data"] as? List<*>
                rssItems.clear()
                dataList?.forEach { element ->
                    val item = element as Map<*, *>
                    // A missing or non-Boolean selected value defaults to false.
                    val selected = item["selected"] as? Boolean ?: false
                    // 优先使用 rss_link，如果不存在则使用 rss_url（兼容两种字段名）
                    val rssUrl = item["rss_link"] as? String 
                        ?: item["rss_url"] as? String
                    val rssName = item["rss_name"] as? String
                    val rssDes = item["rss_des"] as? String
                    rssItems.add(RssSubscriptionItem(selected, rssUrl, rssName, rssDes))
                }
                // A copy is submitted, so a later clear or add on rssItems does not change the
                // list the adapter holds.
                adapter.submitList(rssItems.toList())
                Logger.d("RssSubscriptionFragment", "✅ 加载RSS源列表成功: ${rssItems.size} 个")
            } catch (e: Exception) {
                Logger.e("RssSubscriptionFragment", "解析RSS配置失败", e)
                rssItems.clear()
                adapter.submitList(emptyList())
            }
        } else {
            // 没有订阅配置时，显示空列表
            rssItems.clear()
            adapter.submitList(emptyList())
            Logger.d("RssSubscriptionFragment", "没有订阅配置，显示空列表")
        }
    }.onFailure { error ->
        Logger.e("RssSubscriptionFragment", "❌ 获取订阅配置失败: ${error.message}")
        loadRssSourcesFromLocal()
    }
}
