package com.calnolia.xtplushpaper.share

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger
import java.io.File

/**
 * 分享内容管理器，负责处理各种分享Intent的逻辑
 */
object ShareManager {
    
    private const val tag = "ShareManager"
    
    /**
     * 分享内容处理回调接口
     */
    interface ShareCallback {
        /**
         * Used here to resolve string resources for messages and, in isAppPrivateUri, to read the
         * app's data directory, package name and package manager.
         */
        val context: Context
        
        /**
         * 显示状态消息
         * @param message 状态消息
         */
        fun showStatus(message: String)
        
        /**
         * 在存储选择区域显示紧凑状态提示
         */
        fun showInlineStatus(message: String, showProgress: Boolean = false)
        
        /**
         * 显示导入fragment
         */
        fun showImportFragment()
        
        /**
         * 显示错误消息
         */
        fun showError(message: String)
        
        /**
         * 设置URL到输入框
         */
        fun setUrl(url: String)
        
        /**
         * 设置设备IP
         */
        fun setDeviceIP(ip: String)
        
        /**
         * 设置连接模式
         */
        fun setConnectionMode(mode: Any)
        
        /**
         * 触发IP获取完成回调
         */
        fun onDeviceIPObtained(ip: String)
        
        /**
         * 切换到WiFi直连模式
         */
        fun switchToWiFiMode()
        
        /**
         * 提交URL
         */
        fun submitUrl(url: String, ip: String)
        
        /**
         * 开始下载
         */
        fun startDownload(url: String)
        
        /**
         * 开始图片导入（裁剪流程）
         */
        fun startImageImport(imageUri: Uri)
        
        /**
         * 开始音频导入
         */
        fun startAudioImport(audioUri: Uri)

        /**
         * 开始视频导入
         */
        fun startVideoImport(videoUri: Uri)

        /**
         * 开始文件导入
         */
        fun startFileImport(fileUri: Uri)
        
        /**
         * 开始URL导入
         */
        fun startUrlImport(url: String)
        
        /**
         * 验证IP地址
         */
        fun isValidIP(ip: String): Boolean
    }
    
    /**
     * 处理分享Intent
     */
    fun handleShareIntent(callback: ShareCallback, intent: Intent) {
        // A null type matches none of the prefix checks below and falls into the unsupported-type
        // branch.
        val type = intent.type
        Logger.d(tag, "收到分享内容，MIME类型: $type")

        // Branches are tested in order and only the first match runs; a matched image, audio,
        // video or application branch with no EXTRA_STREAM makes no callback at all, neither
        // status nor error.
        when {
            type?.startsWith("text/") == true -> {
                // 优先检测是否同时携带文件流（EXTRA_STREAM），存在时按文件分享处理
                val streamUri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                // When a stream is present, any EXTRA_TEXT on the same intent is ignored entirely.
                if (streamUri != null) {
                    Logger.d(tag, "检测到文本文件(EXTRA_STREAM)，按文件分享处理: $streamUri")
                    handleFileShare(callback, streamUri)
                } else {
                    // 1. 优先读取 EXTRA_TEXT
                    val extraText = intent.getStringExtra(Intent.EXTRA_TEXT)
                    // Whitespace-only text counts as absent and falls through to ClipData;
                    // non-blank text is trimmed before URL extraction.
                    if (!extraText.isNullOrBlank()) {
                        Logger.d(tag, "处理文本分享(EXTRA_TEXT): $extraText")
                        handleTextShare(callback, extraText.trim())
                    } else {
                        // 2. ClipData 兜底
                        val clipText = intent.clipData?.takeIf { it.itemCount > 0 }
                            ?.getItemAt(0)?.text
                            ?.toString()
                            ?.takeIf { it.isNotBlank() }
                        // Only the first ClipData item is read, and an item that carries just a
                        // URI or blank text yields null here.
                        if (clipText != null) {
                            Logger.d(tag, "处理文本分享(ClipData): $clipText")
                            handleTextShare(callback, clipText.trim())
                        } else {
                            // 3. 都没有则输出extras键名日志便于排查
                            val extraKeys = intent.extras?.keySet()?.joinToString() ?: "none"
                            Logger.w(tag, "⚠️ text/plain 分享未找到可解析文本(EXTRA_TEXT / ClipData皆无)，extras keys: $extraKeys")
                            // The user sees a generic unrecognized-content error, and the logged
                            // extras keys are the only diagnostic.
                            val message = callback.context.getString(R.string.share_unrecognized_content)
                            callback.showError(message)
                        }
                    }
                }
            }
            type?.startsWith("image/") == true -> {
                val imageUri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                if (imageUri != null) {
                    Logger.d(tag, "处理图片分享: $imageUri")
                    handleImageShare(callback, imageUri)
                }
            }
            type?.startsWith("audio/") == true -> {
                val audioUri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                if (audioUri != null) {
                    Logger.d(tag, "处理音频分享: $audioUri")
                    handleAudioShare(callback, audioUri)
                }
            }
            type?.startsWith("video/") == true -> {
                val videoUri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                if (videoUri != null) {
                    Logger.d(tag, "处理视频分享: $videoUri")
                    handleVideoShare(callback, videoUri)
                }
            }
            type?.startsWith("application/") == true -> {
                val fileUri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                if (fileUri != null) {
                    Logger.d(tag, "处理文件分享: $fileUri")
                    handleFileShare(callback, fileUri)
                }
            }
            type == "*/*" -> {
                // 处理通配符MIME类型，需要从文件URI推断实际类型
                Logger.d(tag, "处理通配符MIME类型，尝试从文件URI推断类型")
                handleWildcardMimeType(callback, intent)
            }
            else -> {
                Logger.d(tag, "暂不支持此类型的分享: $type")
                val message = callback.context.getString(R.string.share_unsupported_type)
                callback.showError(message)
            }
        }
    }
    
    /**
     * 处理通配符MIME类型的分享
     */
    private fun handleWildcardMimeType(callback: ShareCallback, intent: Intent) {
        // 尝试从Intent中获取文件URI
        val fileUri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        // A stream takes priority over text, as in the text/ branch above.
        if (fileUri != null) {
            Logger.d(tag, "从EXTRA_STREAM获取到文件URI: $fileUri")
            
            // 尝试从URI推断MIME类型
            val inferredMimeType = inferMimeTypeFromUri(fileUri)
            Logger.d(tag, "推断的MIME类型: $inferredMimeType")
            
            when {
                inferredMimeType.startsWith("audio/") -> {
                    Logger.d(tag, "推断为音频文件，调用音频分享处理")
                    handleAudioShare(callback, fileUri)
                }
                inferredMimeType.startsWith("image/") -> {
                    Logger.d(tag, "推断为图片文件，调用图片分享处理")
                    handleImageShare(callback, fileUri)
                }
                inferredMimeType.startsWith("video/") -> {
                    Logger.d(tag, "推断为视频文件，调用视频分享处理")
                    handleVideoShare(callback, fileUri)
                }
                // Inferred text/html and text/xml streams are imported as files here rather than
                // scanned for links.
                inferredMimeType.startsWith("application/") || inferredMimeType.startsWith("text/") -> {
                    Logger.d(tag, "推断为文档文件，调用文件分享处理")
                    handleFileShare(callback, fileUri)
                }
                else -> {
                    Logger.d(tag, "无法推断文件类型，尝试作为通用文件处理")
                    handleFileShare(callback, fileUri)
                }
            }
        } else {
            // 没有文件URI，检查是否有文本内容
            val textContent = intent.getStringExtra(Intent.EXTRA_TEXT)
            // Unlike the text/ branch, this text is passed untrimmed and ClipData is not tried;
            // trimming would not change the result, because extractUrlFromText finds a link
            // anywhere in the string.
            if (!textContent.isNullOrBlank()) {
                Logger.d(tag, "从EXTRA_TEXT获取到文本内容，调用文本分享处理")
                handleTextShare(callback, textContent)
            } else {
                Logger.d(tag, "无法从Intent中获取有效内容")
                val message = callback.context.getString(R.string.share_unrecognized_content)
                callback.showError(message)
            }
        }
    }
    
    /**
     * 从URI推断MIME类型
     */
    private fun inferMimeTypeFromUri(uri: Uri): String {
        // Works only from the URI path after its last dot and never queries a content resolver; a
        // content path with no dot gives an empty extension, and a path such as /x.dir/file gives
        // dir/file, so both fall to the default.
        val path = uri.path ?: ""
        val extension = path.substringAfterLast('.', "").lowercase()
        
        // Mostly returns broad wildcard types, since callers test prefixes only; json maps to
        // application/json and is therefore handled as a document.
        return when (extension) {
            // 音频格式
            "mp3" -> "audio/*"
            "wav" -> "audio/*"
            "flac" -> "audio/*"
            "aac" -> "audio/*"
            "ogg" -> "audio/*"
            "m4a" -> "audio/*"
            "wma" -> "audio/*"
            "amr" -> "audio/*"
            "3gp" -> "audio/*"
            
            // 图片格式
            "jpg", "jpeg" -> "image/*"
            "png" -> "image/*"
            "gif" -> "image/*"
            "bmp" -> "image/*"
            "webp" -> "image/*"
            "svg" -> "image/*"
            "tiff" -> "image/*"
            
            // 视频格式
            "mp4" -> "video/*"
            "avi" -> "video/*"
            "mkv" -> "video/*"
            "mov" -> "video/*"
            "wmv" -> "video/*"
            "flv" -> "video/*"
            "webm" -> "video/*"
            "m4v" -> "video/*"
            
            // 文档格式
            "pdf" -> "application/*"
            "doc", "docx" -> "application/*"
            "txt" -> "application/*"
            "rtf" -> "application/*"
            "odt" -> "application/*"
            "epub" -> "application/*"
            "mobi" -> "application/*"
            "azw", "azw3" -> "application/*"
            
            // HTML文件
            "html", "htm" -> "text/html"
            "xml" -> "text/xml"
            "json" -> "application/json"
            
            else -> "application/octet-stream"
        }
    }
    
    /**
     * 处理URL scheme
     */
    fun handleUrlScheme(callback: ShareCallback, uri: Uri) {
        Logger.d(tag, "处理URL scheme: $uri")
        
        // Any exception thrown during dispatch, including one raised inside a callback method, is
        // caught here and shown as a process-exception error.
        try {
            val scheme = uri.scheme
            val host = uri.host
            val path = uri.path
            
            Logger.d(tag, "URL详情 - Scheme: $scheme, Host: $host, Path: $path")
            
            // The scheme is compared as an exact string, so only lowercase xtpaper, http and https
            // are routed.
            when (scheme) {
                "xtpaper" -> {
                    // 自定义scheme: xtpaper://share 或 xtpaper://push
                    handleCustomScheme(callback, uri)
                }
                "http", "https" -> {
                    // 直接的HTTP/HTTPS链接
                    handleWebUrl(callback, uri.toString())
                }
                else -> {
                    Logger.w(tag, "不支持的URL scheme: $uri")
                    val message = callback.context.getString(R.string.share_unsupported_link_format)
                    callback.showError(message)
                }
            }
        } catch (e: Exception) {
            Logger.e(tag, "处理URL scheme异常", e)
            // An empty string is passed when the exception has no message, so the format argument
            // is never null.
            val message = callback.context.getString(R.string.share_process_exception, e.message ?: "")
            callback.showError(message)
        }
    }
    
    /**
     * 处理文本分享
     */
    private fun handleTextShare(callback: ShareCallback, text: String) {
        Logger.d(tag, "处理文本分享: $text")
        
        // 从分享文本中提取URL
        val url = extractUrlFromText(text)
        // Only the first http or https match is used; text with several links imports just the
        // earliest, and text with none is rejected rather than imported as plain text.
        if (url != null) {
            Logger.d(tag, "从文本中提取到URL: $url")
            handleWebUrl(callback, url)
        } else {
            // 文本中没有URL，提示错误
            Logger.d(tag, "文本中未找到URL，直接使用文本内容")
            val message = callback.context.getString(R.string.share_no_valid_link)
            callback.showError(message)
        }
    }
    
    /**
     * 处理图片分享 - 自动启动裁剪流程（竖屏3:5）
     */
    private fun handleImageShare(callback: ShareCallback, imageUri: Uri) {
        // The steps are status, then the import fragment, then the import start; the audio, video,
        // file and URL handlers follow the same order.
        Logger.d(tag, "处理图片分享: $imageUri")

        // 显示状态消息
        callback.showStatus("📷 收到图片分享，开始裁剪...")

        // 显示导入fragment
        callback.showImportFragment()

        // 自动启动图片裁剪流程（竖屏3:5）
        callback.startImageImport(imageUri)

        Logger.d(tag, "已开始图片裁剪流程（竖屏3:5）")
    }
    
    /**
     * 处理音频分享
     */
    private fun handleAudioShare(callback: ShareCallback, audioUri: Uri) {
        // This status text is a fixed string, unlike the error paths, which use string resources.
        Logger.d(tag, "处理音频分享: $audioUri")
        
        // 显示状态消息
        callback.showStatus("🎵 收到微信音频分享，跳转到星曳互联")
        
        // 显示导入fragment
        callback.showImportFragment()
        
        // 自动启动音频导入流程
        Logger.d(tag, "自动开始音频导入")
        callback.startAudioImport(audioUri)
    }

    /**
     * 处理视频分享
     */
    private fun handleVideoShare(callback: ShareCallback, videoUri: Uri) {
        Logger.d(tag, "处理视频分享: $videoUri")

        // 显示状态消息
        callback.showStatus("🎥 收到微信视频分享，跳转到星曳互联")

        // 显示导入fragment
        callback.showImportFragment()

        // 自动启动视频导入流程
        Logger.d(tag, "自动开始视频导入")
        callback.startVideoImport(videoUri)
    }

    /**
     * 处理文件分享（PDF/EPUB等文档）
     * 显示导入界面并启动文件导入流程
     */
    private fun handleFileShare(callback: ShareCallback, fileUri: Uri) {
        Logger.d(tag, "处理文件分享: $fileUri")

        // 显示状态消息
        callback.showStatus("📁 收到微信文件分享，跳转到星曳互联")

        // 显示导入fragment
        callback.showImportFragment()

        // 自动启动文件导入流程
        Logger.d(tag, "自动开始文件导入")
        callback.startFileImport(fileUri)
    }

    /**
     * 处理Web URL
     */
    private fun handleWebUrl(callback: ShareCallback, url: String) {
        // Receives either a URL extracted from shared text or a whole http or https URI string
        // from handleUrlScheme; no device IP is involved, unlike the xtpaper share and push
        // actions.
        Logger.d(tag, "处理Web URL: $url")
        
        // 显示状态消息
        callback.showStatus("📱 收到微信分享，跳转到星曳互联")
        
        // 显示导入fragment
        callback.showImportFragment()
        
        // 自动启动URL导入流程
        Logger.d(tag, "自动开始URL导入")
        callback.startUrlImport(url)
    }
    
    /**
     * 处理自定义scheme（xtpaper://）
     */
    private fun handleCustomScheme(callback: ShareCallback, uri: Uri) {
        // The host must match exactly, so share and push are the only routed hosts; a missing host
        // is passed as null into the error message format.
        val host = uri.host
        Logger.d(tag, "处理自定义scheme，Host: $host")
        
        when (host) {
            "share" -> {
                // 分享操作
                handleShareAction(callback, uri)
            }
            "push" -> {
                // 推送操作 - 自动推送模式
                handlePushAction(callback, uri)
            }
            else -> {
                // 其他操作
                Logger.w(tag, "不支持的自定义scheme host: $host")
                val message = callback.context.getString(R.string.share_unsupported_operation, host)
                callback.showError(message)
            }
        }
    }
    
    /**
     * 处理分享操作 - 填充URL到输入框
     */
    private fun handleShareAction(callback: ShareCallback, uri: Uri) {
        // getQueryParameter percent-decodes the value, so url=a%2Fb arrives as a/b, and it returns
        // null for an absent key.
        val url = uri.getQueryParameter("url")
        val ip = uri.getQueryParameter("ip")
        
        Logger.d(tag, "处理分享操作 - URL: $url, IP: $ip")
        
        if (!url.isNullOrBlank()) {
            // 检测是否为文件URI（content://或file://）
            try {
                // A content or file URL is imported as a file rather than treated as a link, but
                // only once isAppPrivateUri has let it pass; other schemes fall through to the
                // link flow below.
                val fileUri = Uri.parse(url)
                val scheme = fileUri.scheme?.lowercase()
                if (scheme == "content" || scheme == "file") {
                    if (isAppPrivateUri(callback.context, fileUri)) {
                        Logger.w(tag, "拒绝导入应用私有文件URI: $fileUri")
                        val message = callback.context.getString(R.string.share_unsupported_link_format)
                        callback.showError(message)
                        // Returns without filling the URL box, so a rejected file URI produces
                        // only the error.
                        return
                    }
                    Logger.d(tag, "检测到文件URI分享，直接启动文件导入: $fileUri")
                    val message = callback.context.getString(R.string.share_detect_file_uri)
                    callback.showStatus(message)
                    callback.showImportFragment()
                    callback.startFileImport(fileUri)
                    return
                }
            } catch (e: Exception) {
                // Any exception in the block above, including one thrown by the callback's
                // file-import calls, is logged, and the value is then handled as an ordinary link.
                Logger.w(tag, "解析URL失败，继续按普通链接处理: ${e.message}")
            }

            // 设置URL到输入框
            callback.setUrl(url)
        
            // 如果提供了IP，直接使用
            if (!ip.isNullOrBlank() && callback.isValidIP(ip)) {
                // With a valid ip, the device IP, connection mode and IP-obtained callback are all
                // set before submitUrl runs; an invalid ip is treated the same as a missing one
                // and switches to WiFi mode without submitting.
                callback.setDeviceIP(ip)
                callback.setConnectionMode("QR_SCAN")
                callback.onDeviceIPObtained(ip)
                callback.showStatus("📱 收到微信分享：准备推送到设备 $ip")
                
                // 提交URL
                callback.submitUrl(url, ip)
            } else {
                // 没有IP，切换到WiFi模式
                callback.switchToWiFiMode()
                callback.showStatus("📶 收到微信分享：已切换到WiFi直连模式")
            }
        } else {
            // A missing or blank url shows an error and ignores any ip that was supplied.
            val message = callback.context.getString(R.string.share_link_empty)
            callback.showError(message)
        }
    }
    
    /**
     * 处理推送操作 - 自动推送到设备
     */
    private fun handlePushAction(callback: ShareCallback, uri: Uri) {
        val url = uri.getQueryParameter("url")
        val ip = uri.getQueryParameter("ip")
        
        Logger.d(tag, "处理推送操作 - URL: $url, IP: $ip")
        
        if (!url.isNullOrBlank()) {
            // Unlike share, push never falls back to WiFi mode and never checks for file URIs; it
            // needs both a non-blank url and an ip accepted by isValidIP, otherwise it shows an
            // error and the URL is not placed in the UI.
            if (!ip.isNullOrBlank() && callback.isValidIP(ip)) {
                // 设置URL到界面
                callback.setUrl(url)
                
                // 设置设备IP
                callback.setDeviceIP(ip)
                callback.setConnectionMode("QR_SCAN")
                callback.onDeviceIPObtained(ip)
                
                callback.showStatus("📤 收到推送请求：准备推送到设备 $ip")
                
                // 自动提交推送
                callback.submitUrl(url, ip)
            } else {
                val message = callback.context.getString(R.string.share_device_ip_required)
                callback.showError(message)
            }
        } else {
            val message = callback.context.getString(R.string.share_push_link_empty)
            callback.showError(message)
        }
    }
    
    /**
     * 判断文件URI是否指向本应用的私有数据（私有目录文件或本应用的ContentProvider）
     */
    private fun isAppPrivateUri(context: Context, uri: Uri): Boolean {
        // Any exception inside, such as an I/O error from canonicalFile, makes getOrDefault return
        // true, so a URI that cannot be judged counts as private and the caller rejects it.
        return runCatching {
            when (uri.scheme?.lowercase()) {
                "file" -> {
                    // A file URI with no path is counted as private.
                    val path = uri.path ?: return@runCatching true
                    // Canonical forms collapse .. segments and symbolic links on both sides before
                    // the prefix test.
                    val target = File(path).canonicalFile
                    val dataDir = File(context.applicationInfo.dataDir).canonicalFile
                    // Matches the data directory itself or anything below it; the appended
                    // separator means /data/data/app matches /data/data/app/files/a but not
                    // /data/data/app2/a.
                    target.path == dataDir.path ||
                        target.path.startsWith(dataDir.path + File.separator)
                }
                "content" -> {
                    // A missing authority counts as private; otherwise the provider's package is
                    // compared with this app's, and an authority that resolves to no provider
                    // gives null, which does not match, so the URI passes.
                    val authority = uri.authority ?: return@runCatching true
                    context.packageManager.resolveContentProvider(authority, 0)
                        ?.packageName == context.packageName
                }
                else -> false
            }
        }.getOrDefault(true)
    }
    
    /**
     * 从文本中提取URL
     */
    private fun extractUrlFromText(text: String): String? {
        // 使用正则表达式匹配HTTP/HTTPS URL
        val urlPattern = Regex("https?://[\\w\\-._~:/?#\\[\\]@!$&'()*+,;=%]+")
        // The match runs until the first space or other character outside the class; \w is
        // ASCII-only here, so a CJK character placed directly after a link also ends the match.
        val matchResult = urlPattern.find(text)
        // Returns null when no link is found; matching is case-sensitive, so a link written with
        // an upper-case HTTPS prefix is not found.
        return matchResult?.value
    }
}
