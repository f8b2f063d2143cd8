/*
 * Applies a subscription refresh result to the stock subscription fragment. On success it finds
 * the entry whose sourceId matches the fragment's source, marks the chosen template from its
 * personalConfig, and rebuilds stockItems from the config's data array. On failure it falls back
 * to the fragment's local load.
 */
package com.calnolia.xtplushpaper.fragment.vision

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.calnolia.xtplushpaper.utils.Logger
import java.lang.reflect.Type

internal class LoadStockSourcesHandler(
    private val fragment: StockSubscriptionFragment,
    private val refreshResult: Result<List<com.calnolia.xtplushpaper.data.SubscriptionMy>>
) {
    fun invoke() {
        // getString needs an attached fragment, so a result that arrives after detach is dropped
        // instead of touching its state.
        if (!fragment.isAdded) return

        if (refreshResult.isSuccess) {
            val allMy = refreshResult.getOrNull()!!

            // 遍历找与 source.id 相匹配的
            fragment.subscriptionMy = allMy.find { it.sourceId == fragment.source.id }

            // 获取 personalConfig
            val myPc = fragment.subscriptionMy?.personalConfig

            if (fragment.subscriptionMy != null && myPc != null) {
                try {
                    // 将 Any 转成 JSON 字符串，再转成 Map
                    val jsonObj = Gson().toJson(myPc)
                    // personalConfig has no fixed type, so it is serialized to JSON and parsed
                    // back as a Map; each field below is read with a safe cast, which gives null
                    // instead of throwing when the JSON holds another type.
                    val type: Type = SubscriptionMapTypeToken().type
                    val configMap: Map<String, Any> = Gson().fromJson(jsonObj, type)

                    // 读取 template_code，标记选中模板
                    val templateCode = configMap["template_code"] as? String
                    // With template_code "T2" and templates T1, T2, the selection becomes false,
                    // true; a code that matches none clears every selection, and a missing code
                    // selects the first template.
                    if (templateCode != null && fragment.templates.isNotEmpty()) {
                        fragment.templates = fragment.templates.map { it.copy(select = it.templateCode == templateCode) }
                        fragment.updateTemplateUI()
                    } else if (fragment.templates.isNotEmpty()) {
                        fragment.templates = fragment.templates.mapIndexed { index, it -> it.copy(select = index == 0) }
                        fragment.updateTemplateUI()
                    }

                    // 解析 data 数组构造股票列表
                    @Suppress("UNCHECKED_CAST")
                    val dataList = configMap["data"] as? List<Map<String, Any>>
                    // Cleared before rebuilding so repeated refreshes do not duplicate entries; a
                    // missing data array leaves the list empty.
                    fragment.stockItems.clear()

                    dataList?.forEach { item ->
                        val stockType = item["stock_type"] as? String
                        // For example, stock_type "U.S-stocks" maps to the US tab label; an
                        // unknown type uses the item's own market string, or the A-share label if
                        // that is absent.
                        val section = when (stockType) {
                            "A-shares" -> fragment.getString(com.calnolia.xtplushpaper.R.string.stock_tab_a)        // A股
                            "H-shares" -> fragment.getString(com.calnolia.xtplushpaper.R.string.stock_tab_hk)       // 港股
                            "U.S-stocks" -> fragment.getString(com.calnolia.xtplushpaper.R.string.stock_tab_us)     // 美股
                            else -> item["market"] as? String ?: fragment.getString(com.calnolia.xtplushpaper.R.string.stock_tab_a)
                        }

                        fragment.stockItems.add(
                            com.calnolia.xtplushpaper.data.StockItem(
                                selected = item["selected"] as? Boolean ?: false,
                                stockName = item["stock_name"] as? String,
                                stockCode = item["stock_code"] as? String,
                                latestPrice = item["latest_price"] as? String,
                                changePercent = item["change_percent"] as? String,
                                change = item["change"] as? String,
                                market = section
                            )
                        )
                    }

                    fragment.filterStocksByMarket()
                    Logger.d("StockSubscriptionFragment", "✅ 加载股票源列表成功: ${fragment.stockItems.size} 个")

                } catch (e: Exception) {
                    // Any failure while parsing or building empties the list, but a template
                    // selection applied before the failure is kept.
                    Logger.e("StockSubscriptionFragment", "解析股票配置失败", e)
                    fragment.stockItems.clear()
                    try {
                        fragment.adapter?.submitList(emptyList())
                    } catch (notReady: UninitializedPropertyAccessException) {
                        // adapter 尚未初始化时跳过
                    }
                }

            } else {
                // There is no matching subscription or it has no personalConfig, so an empty list
                // is shown.
                fragment.stockItems.clear()
                try {
                    fragment.adapter?.submitList(emptyList())
                } catch (notReady: UninitializedPropertyAccessException) {
                    // adapter 尚未初始化时跳过
                }
                Logger.d("StockSubscriptionFragment", "没有订阅配置，显示空列表")
            }
        }

        // This runs only when the refresh failed, because it and the success branch above are
        // exclusive.
        if (refreshResult.isFailure) {
            Logger.e("StockSubscriptionFragment", "❌ 获取订阅配置失败: ${refreshResult.exceptionOrNull()?.message}")
            fragment.loadStockSourcesFromLocal()
        }
    }
}
