/*
 * Enforces a usage quota on outgoing HTTP calls. The URL is reduced to an endpoint, and URLs with
 * no endpoint, or endpoints QuotaConfig does not manage, pass straight through. Managed calls are
 * first checked with QuotaManager.hasQuotaAvailable, which only checks and does not deduct. Quota
 * is consumed only after a 2xx response, so failed, non-2xx or throwing calls cost nothing. When
 * the quota is exhausted, QuotaExhaustedException is thrown before any network I/O. A reflectively
 * obtained Context and a task type inferred from the URL are passed to both QuotaConfig and
 * QuotaManager and may be null.
 */
package com.calnolia.xtplushpaper.network

import android.content.Context
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.config.QuotaConfig
import com.calnolia.xtplushpaper.manager.QuotaManager
import com.calnolia.xtplushpaper.utils.Logger
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * 配额检查拦截器
 *
 * 在 OkHttp 拦截链中自动检查和消耗配额
 *
 * 工作流程：
 * 1. 请求前检查是否需要配额管理（根据 URL 判断）
 * 2. 如果需要配额管理，检查是否有可用配额
 * 3. 如果无配额，抛出 QuotaExhaustedException（不发送请求）
 * 4. 如果有配额，发送请求
 * 5. 根据响应结果决定是否消耗配额（只有成功请求才消耗）
 */
class QuotaInterceptor : Interceptor {
    private val TAG = "QuotaInterceptor"

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val urlString = request.url.toString()

        // 1. 判断是否需要配额管理
        val endpoint = QuotaConfig.normalizeEndpoint(urlString)
        // A null endpoint means the URL is outside quota handling, so the context lookup and
        // task-type parsing are skipped entirely.
        if (endpoint == null) {
            // 不需要配额管理的 URL，直接放行
            return chain.proceed(request)
        }

        // May be null. In that case the null is handed on to QuotaConfig and QuotaManager, and the
        // error text falls back to the hard-coded string.
        val context = getContext()
        val taskType = extractTaskTypeFromUrl(urlString, request)
        
        // 检查是否需要配额管理
        if (!QuotaConfig.requiresQuotaManagement(endpoint, context, taskType)) {
            // 不需要配额，直接放行
            val isHotspot = context != null && DeviceEndpointProvider.isHotspotMode(context)
            // isHotspot affects only which message is logged, not whether the request proceeds.
            Logger.d(
                TAG,
                if (isHotspot) {
                    "热点模式：$endpoint (taskType=$taskType) 不需要配额检查"
                } else {
                    "云端/其他：$endpoint 不需要配额检查"
                }
            )
            return chain.proceed(request)
        }

        // 2. 检查配额（不消耗，只检查）
        if (!QuotaManager.hasQuotaAvailable(endpoint, context, taskType)) {
            Logger.w(TAG, "❌ 配额已用完: $endpoint")
            // Without a context the localized resource cannot be read, so the inline Chinese
            // message is used instead.
            val errorMessage = context?.getString(R.string.quota_exhausted_retry)
                ?: "配额已用完，请稍后再试"
            throw QuotaExhaustedException(errorMessage)
        }

        // 3. 发送请求
        val response = chain.proceed(request)

        // 4. 只有成功请求才消耗配额
        if (response.isSuccessful) {
            // Runs only when proceed returned a 2xx code. If proceed throws, this line is never
            // reached and nothing is consumed.
            QuotaManager.consumeQuota(endpoint, context, taskType)
            Logger.d(TAG, "✅ 请求成功，配额已消耗: $endpoint")
        }

        return response
    }

    /**
     * 获取 Context 实例
     * 通过反射获取，避免在拦截器中直接依赖
     */
    private fun getContext(): Context? {
        // Reads a static field named appContext from NetworkManager; get(null) only works for a
        // static field. A missing class or field, an access failure or a non-Context value all end
        // as null, and only the exception cases log a warning.
        return try {
            // 尝试通过反射获取 NetworkManager 的 Context
            val networkManagerClass = Class.forName("com.calnolia.xtplushpaper.network.NetworkManager")
            val field = networkManagerClass.getDeclaredField("appContext")
            field.isAccessible = true
            field.get(null) as? Context
        } catch (e: Exception) {
            Logger.w(TAG, "无法获取 Context: ${e.message}")
            null
        }
    }

    /**
     * 从 URL / taskType 推断格式，用于动态计价（AI/辅助格转换）。
     */
    private fun extractTaskTypeFromUrl(urlString: String, request: Request): String? {
        // 1) 显式 taskType（包括 bin 等自定义传入）
        Regex("[?&]taskType=([^&]+)", RegexOption.IGNORE_CASE)
            .find(urlString)
            ?.groupValues
            ?.let { if (it.size > 1) return it[1].lowercase() }

        // 2) AI convert 场景：URL 含 comic 时按漫画计费
        if (urlString.contains("/api/v1/ai/convert_xtc")) {
            // Reached only when no taskType query parameter matched. "comic" anywhere in the URL,
            // query included, selects comic_pdf.
            return when {
                urlString.contains("comic", ignoreCase = true) -> "comic_pdf"
                else -> "xtgxth"
            }
        }

        // 3) 上传场景：由文件扩展名决定计费类型
        if (urlString.contains("/api/v1/files/upload") || urlString.contains("/api/v1/upload/signature")) {
            // For example, ".../files/upload/Book.EPUB" gives epub and "/a.xth" gives xtgxth. A
            // pdf or mobi extension is found by the extractor but maps to null here.
            return when (val ext = extractFileExtensionFromUrl(urlString)?.lowercase()) {
                "txt", "epub", "bin" -> ext
                "xtg", "xth", "xtc", "xtch", "xtcg" -> "xtgxth"
                else -> null
            }
        }

        // Any other URL has no inferred task type.
        return null
    }

    /**
     * 从 URL 中提取文件扩展名
     */
    private fun extractFileExtensionFromUrl(urlString: String): String? {
        // 尝试从 URL 路径中提取
        val fileExtensionPattern = Regex("/([^/]+\\.(txt|epub|bin|xtg|xth|xtc|xtch|xtcg|pdf|mobi))", RegexOption.IGNORE_CASE)
        // Group 2 is the extension, and the first path segment that matches wins. Alternatives are
        // tried in order, so "/f.xtch" yields "xtc", which maps to the same xtgxth type.
        fileExtensionPattern.find(urlString)?.groupValues?.takeIf { it.size > 2 }?.get(2)?.let { ext ->
            ext.lowercase().takeIf { it.isNotBlank() }?.let { return it }
        }

        // 从查询参数中提取（如果有的话）
        val queryParamPattern = Regex("[?&]fileExtension=([^&]+)", RegexOption.IGNORE_CASE)
        // Fallback taken when no path segment matched. Any value is accepted and only lowercased,
        // for example fileExtension=TXT gives txt.
        queryParamPattern.find(urlString)?.groupValues?.takeIf { it.size > 1 }?.get(1)?.let { return it.lowercase() }

        return null
    }
}
