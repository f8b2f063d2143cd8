/*
 * Applies a fetched sources list to the fragment. If the entry with the current source id has
 * templates, that entry replaces both templates and source. Every branch, including failure and no
 * match, still ends in updateTemplateUI, which then shows whatever templates are already held.
 */
package com.calnolia.xtplushpaper.fragment.vision

import com.calnolia.xtplushpaper.data.SubscriptionSourcesResponse
import com.calnolia.xtplushpaper.utils.Logger

import retrofit2.Response

private const val TAG = "WeatherSubscriptionFragment"

internal fun WeatherSubscriptionFragment.applySourcesResponse(
    result: Response<SubscriptionSourcesResponse>
) {
    val response = result.body()
    // A non-2xx status, a null body or success=false all fall through to the error log.
    if (result.isSuccessful && response != null && response.success) {
        // 从响应中找到对应的source（根据source.id匹配）
        val matchingSource = response.data.find { it.id == source.id }
        // A match whose availableTemplates is null is handled like no match, so the old templates
        // stay.
        if (matchingSource != null && matchingSource.availableTemplates != null) {
            // 使用API返回的最新source（包含availableTemplates）
            templates = matchingSource.availableTemplates
            source = matchingSource
            Logger.d(TAG, "✅ 从API获取到最新source，模板数量: ${templates.size}")
            // 记录模板的详细信息（特别是select字段）
            val templateDetails = templates.map { template ->
                "${template.templateCode}:${template.exampleImageUrl}, select=${template.select}"
            }
            Logger.d(TAG, "模板详情: $templateDetails")
            // 更新模板UI
            updateTemplateUI()
        } else {
            Logger.w(TAG, "未找到对应的source或模板为空: ${source.id}")
            updateTemplateUI()
        }
    } else {
        Logger.e(TAG, "获取source列表失败: ${result.message()}")
        updateTemplateUI()
    }
}
