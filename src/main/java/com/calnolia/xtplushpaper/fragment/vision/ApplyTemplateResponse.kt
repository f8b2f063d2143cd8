/*
 * Applies the subscription-sources response to the current source. Source and templates are
 * replaced only when the call succeeds and the matching source has a template list. Every path
 * ends in updateTemplateUI(), so the UI is redrawn even on failure.
 */
package com.calnolia.xtplushpaper.fragment.vision

import com.calnolia.xtplushpaper.data.SubscriptionSourcesResponse
import com.calnolia.xtplushpaper.utils.Logger

import retrofit2.Response

/**
 * 用订阅源列表 response 更新当前 source 及其模板列表，并刷新模板 UI。
 */
internal fun ShenqingSubscriptionFragment.applyTemplateResponse(result: Response<SubscriptionSourcesResponse>) {
    // An HTTP error and a body whose success is not true both take the failure branch.
    val response = if (result.isSuccessful) result.body() else null
    if (response?.success == true) {
        val allSources = response.data
        val newSource = allSources.find { it.id == source.id }
        val availableTemplates = newSource?.availableTemplates
        // A match with null availableTemplates leaves source and templates unchanged.
        if (newSource != null && availableTemplates != null) {
            templates = availableTemplates
            source = newSource
            Logger.d("ShenqingSubscriptionFragment", "✅ 从API获取到最新source，模板数量: ${templates.size}")
            Logger.d("ShenqingSubscriptionFragment", "模板详情: ${templates.map { "${it.templateCode}:${it.exampleImageUrl}, select=${it.select}" }}")
            updateTemplateUI()
        } else {
            Logger.w("ShenqingSubscriptionFragment", "未找到对应的source或模板为空: ${source.id}")
            updateTemplateUI()
        }
    } else {
        Logger.e("ShenqingSubscriptionFragment", "获取source列表失败: ${result.message()}")
        updateTemplateUI()
    }
}
