/*
 * Applies the subscription sources response to the fragment by looking up the fragment's source by
 * id; when that source has a template list, it replaces both the fragment's templates and its
 * source. updateTemplateUI is called in every branch, so the template UI is refreshed even when
 * the request or lookup fails.
 */
package com.calnolia.xtplushpaper.fragment.vision

import com.calnolia.xtplushpaper.data.SubscriptionSourcesResponse
import com.calnolia.xtplushpaper.utils.Logger
import retrofit2.Response

internal class LoadTemplatesHandler(
    private val result: Response<SubscriptionSourcesResponse>,
    private val fragment: StockSubscriptionFragment
) {
    fun invoke() {
        val apiResponse = result.body()

        // Both a 2xx status and a true success flag in the body are required; a null body fails
        // through the safe call.
        if (result.isSuccessful && apiResponse?.success == true) {
            // 从API响应中找到匹配的source
            val latestSource = apiResponse.data.find { it.id == fragment.source.id }
            val templates = latestSource?.availableTemplates

            if (latestSource != null && templates != null) {
                fragment.templates = templates
                fragment.source = latestSource // 更新source
                Logger.d("StockSubscriptionFragment", "✅ 从API获取到最新source，模板数量: ${fragment.templates.size}")
                Logger.d("StockSubscriptionFragment", "模板详情: ${fragment.templates.map { "${it.templateCode}:${it.exampleImageUrl}, select=${it.select}" }}")

                // 数据加载完成后更新UI
                fragment.updateTemplateUI()
            } else {
                Logger.w("StockSubscriptionFragment", "未找到对应的source或模板为空: ${fragment.source.id}")
                fragment.updateTemplateUI() // 即使失败也更新UI
            }
        } else {
            Logger.e("StockSubscriptionFragment", "获取source列表失败: ${result.message()}")
            fragment.updateTemplateUI() // 即使失败也更新UI
        }
    }
}
