/*
 * Applies a subscription refresh result to the weather subscription fragment. On success it picks
 * the subscription whose sourceId equals source.id and stores it in subscriptionMy, even when none
 * matches. It then rebuilds the template selection and weatherItems from that subscription's
 * personalConfig and hands a copy of the list to the adapter. With no match or no personalConfig
 * it shows an empty list. On failure it falls back to loadWeatherSourcesFromLocal.
 */
package com.calnolia.xtplushpaper.fragment.vision

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.calnolia.xtplushpaper.data.SubscriptionMy
import com.calnolia.xtplushpaper.utils.Logger

private const val TAG = "WeatherSubscriptionFragment"

internal suspend fun WeatherSubscriptionFragment.handleWeatherSourcesRefresh(
    refreshResult: Result<List<SubscriptionMy>>
) {
    // Stops before any state or UI is touched once the fragment is no longer added.
    if (!isAdded) return
    
    refreshResult.onSuccess { data ->
        Logger.d(TAG, "🔍 刷新数据成功，共 ${data.size} 个订阅")
        Logger.d(TAG, "🔍 当前source.id: ${source.id}")
        Logger.d(TAG, "🔍 所有订阅的sourceId: ${data.map { "${it.sourceId} (id=${it.id})" }}")
        
        // Only the first matching subscription is used; any later entries with the same sourceId
        // are ignored.
        val my = data.firstOrNull { it.sourceId == source.id }
        if (my == null) {
            Logger.w(TAG, "⚠️ 未找到匹配的订阅: sourceId=${source.id}")
            Logger.w(TAG, "⚠️ 可用订阅: ${data.map { "${it.sourceId} (${it.id})" }}")
        } else {
            Logger.d(TAG, "✅ 找到匹配的订阅: ${my.id}, sourceId=${my.sourceId}")
        }
        // Assigned even when null, so a refresh with no match clears any previously held
        // subscription.
        subscriptionMy = my
        
        // 加载已选订阅源的数据
        if (my != null && my.personalConfig != null) {
            val personalConfig = my.personalConfig
            Logger.d(TAG, "🔍 personalConfig: $personalConfig")
            
            try {
                val gson = Gson()
                // Serializing personalConfig and parsing it back with WeatherSourcesTypeToken
                // turns it into a generic map, whatever its declared type, so fields can be read
                // by their JSON keys.
                val configJson = gson.toJson(personalConfig)
                val configType = WeatherSourcesTypeToken().type
                val config = gson.fromJson<Map<String, Any>>(configJson, configType)
                
                // 优先使用personalConfig中的template_code，如果没有则使用第一个模板
                val savedTemplateCode = config["template_code"] as? String
                // Each template's select flag is set from its code. For example, with templates A
                // and B and a saved code of "B", only B ends up selected. If the saved code
                // matches no template, every template ends up unselected.
                if (savedTemplateCode != null && templates.isNotEmpty()) {
                    // 根据保存的templateCode设置选中状态
                    templates = templates.map { template ->
                        template.copy(select = template.templateCode == savedTemplateCode)
                    }
                    updateTemplateUI()
                } else if (templates.isNotEmpty()) {
                    // 如果没有保存的templateCode，选择第一个模板
                    templates = templates.mapIndexed { index, template ->
                        template.copy(select = index == 0)
                    }
                    updateTemplateUI()
                }
                
                // If "data" is missing or is not a list, dataList is null and weatherItems stays
                // empty after the clear below.
                @Suppress("UNCHECKED_CAST")
                val dataList = config["data"] as? List<Map<String, Any>>
                
                weatherItems.clear()
                // Each field is read with as?, so a missing or differently typed value becomes
                // null. A missing selected flag becomes false.
                dataList?.forEach { item ->
                    weatherItems.add(
                        com.calnolia.xtplushpaper.data.WeatherItem(
                            selected = item["selected"] as? Boolean ?: false,
                            cityName = item["city_name"] as? String,
                            cityCode = item["city_code"] as? String,
                            weatherDesc = item["weather_desc"] as? String,
                            currentTemp = item["current_temp"] as? String,
                            minTemp = item["min_temp"] as? String,
                            maxTemp = item["max_temp"] as? String,
                            lat = item["lat"] as? String,
                            lon = item["lon"] as? String
                        )
                    )
                }
                
                // toList hands the adapter a snapshot, so later clear and add calls on
                // weatherItems do not change the list it holds.
                adapter.submitList(weatherItems.toList())
                Logger.d(TAG, "✅ 加载天气源列表成功: ${weatherItems.size} 个")
                
                updateAddButtonState()
            } catch (e: Exception) {
                Logger.e(TAG, "解析天气配置失败", e)
                weatherItems.clear()
                // adapter may not be initialized yet
                try {
                    // A lateinit adapter throws UninitializedPropertyAccessException before it is
                    // assigned. That exception is swallowed here so the empty state is still kept.
                    adapter.submitList(emptyList())
                } catch (_: UninitializedPropertyAccessException) {
                }
            }
        } else {
            // 没有订阅，显示空列表
            weatherItems.clear()
            // adapter may not be initialized yet
            try {
                adapter.submitList(emptyList())
            } catch (_: UninitializedPropertyAccessException) {
            }
            Logger.d(TAG, "没有订阅配置，显示空列表")
            
            updateAddButtonState()
        }
    }.onFailure { e ->
        Logger.e(TAG, "❌ 获取订阅配置失败: ${e.message}")
        // On any failure, the remote result is discarded and the local copy is loaded instead.
        loadWeatherSourcesFromLocal()
    }
}
