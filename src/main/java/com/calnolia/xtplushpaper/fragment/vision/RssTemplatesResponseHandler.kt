/*
 * Applies the template list from the sources API response. When the body succeeds and contains the
 * current source with non-null availableTemplates, both templates and source are replaced with
 * that entry. Every branch, including HTTP or success-flag failures, ends in updateTemplateUI, so
 * the template views are redrawn with whatever templates already holds.
 */
package com.calnolia.xtplushpaper.fragment.vision

import com.calnolia.xtplushpaper.data.SubscriptionSourcesResponse
import com.calnolia.xtplushpaper.utils.Logger
import retrofit2.Response

/**
 * 处理模板列表 API 响应。
 */
internal suspend fun RssSubscriptionFragment.handleTemplatesResponse(
    result: Response<SubscriptionSourcesResponse>
) {
    if (result.isSuccessful && result.body()?.success == true) {
        val sourcesResponse = result.body()!!
        val latestSource = sourcesResponse.data.find { it.id == source.id }
        if (latestSource != null && latestSource.availableTemplates != null) {
            templates = latestSource.availableTemplates
            source = latestSource
            Logger.d("RssSubscriptionFragment", "✅ 从API获取到最新source，模板数量: ${templates.size}")
            Logger.d("RssSubscriptionFragment", "模板详情: ${templates.map { "${it.templateCode}:${it.exampleImageUrl}, select=${it.select}" }}")
            updateTemplateUI()
        } else {
            Logger.w("RssSubscriptionFragment", "未找到对应的source或模板为空: ${source.id}")
            updateTemplateUI()
        }
    } else {
        Logger.e("RssSubscriptionFragment", "获取source列表失败: ${result.message()}")
        updateTemplateUI()
    }
}
