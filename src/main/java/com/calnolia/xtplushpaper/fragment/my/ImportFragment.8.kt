package com.calnolia.xtplushpaper.fragment.my

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseServiceFragment
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.manager.QuotaManager
import com.calnolia.xtplushpaper.utils.ActionSheetDialog
import com.calnolia.xtplushpaper.utils.Logger
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImportFragment : BaseServiceFragment() {

    // Mark: --- 弹窗逻辑 ---
    
    // 显示URL模式对话框并等待用户选择
    fun showUrlModeDialogAndGetSelection(url: String, ext: String) {
        // 检查Fragment是否已附着
        if (!isAdded) {
            Logger.w(fragmentTag, "Fragment未附着，跳过URL模式选择")
            return
        }
        
        // If the context or any of the three strings is unavailable, no dialog is shown.
        val context = this.context ?: return
        // 直接使用ActionSheetDialog选择漫画模式或书摘模式
        val comicMode = getStringSafe(R.string.url_import_mode_comic) ?: return
        val bookMode = getStringSafe(R.string.url_import_mode_book) ?: return
        val title = getStringSafe(R.string.url_import_mode_title) ?: return
        
        // 准备选项和徽标数组
        val options = arrayOf(comicMode, bookMode)
        
        // 初始化徽标：只显示第一个选项（漫画）的徽标
        val initialQuotaStatus = QuotaManager.getQuotaStatus("/api/v1/ai/convert_xtc_and_submit")
        // Badges are indexed in parallel with options, so index 0 is comic and index 1 is book.
        val initialBadges = arrayOf(
            initialQuotaStatus?.remaining?.toString(),
            null // 第二个选项（书摘）不显示徽标，占位用null保持类型一致
        )
        
        val dialog = ActionSheetDialog(context)
            .setTitle(title)
            .setOptionsWithBadges(options, initialBadges)
            .setOnOptionClickListener { index ->
                val mode = if (index == 0) "comic" else "book"
                submitUrlImportWithMode(url, ext, mode)
            }
        
        // 订阅quotas状态更新徽标（不重新show对话框，避免UI闪烁）
        lifecycleScope.launch {
            QuotaManager.getQuotaFlow("/api/v1/ai/convert_xtc_and_submit")
                .collect { quotas ->
                    quotasState(dialog, quotas)
                }
        }
        
        dialog.show()
    }

    private fun submitUrlImportWithMode(url: String, ext: String, mode: String) {
        // If the view is null, nothing is scheduled and the import is dropped without a message.
        view?.postDelayed({
            lifecycleScope.launch {
                submitUrlImportTask(ext, mode, url)
            }
        }, 200)
    }

    // 分享图片到App后延迟开始导入
    fun startImageImport(imageUri: Uri) {
        view?.postDelayed({
            lifecycleScope.launch {
                imageImportTask(imageUri)
            }
        }, 500)
    }

    // 分享音频到App后延迟开始导入
    fun startAudioImport(audioUri: Uri) {
        view?.postDelayed({
            lifecycleScope.launch {
                audioImportTask(audioUri)
            }
        }, 500)
    }

    // 分享视频到App后延迟开始导入
    fun startVideoImport(videoUri: Uri) {
        view?.postDelayed({
            lifecycleScope.launch {
                videoImportTask(videoUri)
            }
        }, 500)
    }

    // 自动开始阅星曈格式导入
    fun startXtgXthImport(url: String) {
        Logger.d(fragmentTag, "自动开始阅星曈格式导入: $url")

        val context = this.context ?: return
        val fileName = url.substringAfterLast('/').substringBefore('?')
        val fileExtension = fileName.substringAfterLast('.', "")
        val supportedExtensions = getSupportedXtgXthExtensions(context)

        // 如果能从URL中明确提取扩展名，则要求其必须是支持的阅星曈格式。
        if (fileExtension.isNotBlank() && fileExtension.lowercase(Locale.ROOT) !in supportedExtensions) {
            Logger.w(fragmentTag, "URL阅星曈导入失败，不支持的文件格式: .$fileExtension (fileName=$fileName, url=$url)")
            if (isAdded) {
                showToast(getString(R.string.import_xtgxth_error_unsupported_format))
            }
            return
        }

        // A URL with no extension, such as ".../file?x=1", is imported as xtg.
        val resolvedExtension = fileExtension.ifBlank { "xtg" }

        view?.postDelayed({
            lifecycleScope.launch {
                xtgXthImportTask(url, fileName, resolvedExtension)
            }
        }, 500)
    }

    // Mark: --- 来自扩展的文件导入 ---
    
    // 缓冲待处理的分享文件URI（Activity可能在Fragment生命周期恢复前就传入）
    private var pendingSharedFileUri: Uri? = null
    
    // 分享导入入口：先缓冲，等Fragment就绪后再处理
    fun startFileImport(fileUri: Uri) {
        Logger.d(fragmentTag, "========== startFileImport 被调用 ==========")
        Logger.d(fragmentTag, "文件URI: $fileUri")
        // Only the latest URI is kept, so a second share that arrives before the fragment is ready
        // replaces the first.
        pendingSharedFileUri = fileUri
        dispatchPendingSharedFile()
    }
    
    private fun dispatchPendingSharedFile() {
        val fileUri = pendingSharedFileUri ?: return
        // If not ready, the URI stays buffered and is handled by a later call to
        // dispatchPendingSharedFile.
        if (!isReadyForSharedFileHandling()) {
            Logger.d(fragmentTag, "Fragment未就绪，等待生命周期恢复后再处理分享文件")
            return
        }
        // Cleared before launching so that a repeated dispatch cannot import the same URI twice.
        pendingSharedFileUri = null
        lifecycleScope.launch {
            if (!isAdded) {
                Logger.w(fragmentTag, "Fragment未附着，跳过处理分享文件")
                return@launch
            }
            processSharedFileImport(fileUri)
        }
    }
    
    private fun isReadyForSharedFileHandling(): Boolean {
        if (!isAdded || view == null) return false
        return try {
            // viewLifecycleOwner throws IllegalStateException when no view exists, so that case
            // counts as not ready.
            viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        } catch (e: IllegalStateException) {
            false
        }
    }
    
    private fun processSharedFileImport(fileUri: Uri) {
        // 在协程启动之前立即授予URI读取权限
        try {
            val ctx = context
            if (ctx != null && fileUri.scheme.equals("content", ignoreCase = true)) {
                // The grant runs synchronously, before the coroutine starts, and covers only
                // content URIs. A failure is logged and the import still goes ahead.
                ctx.grantUriPermission(
                    ctx.packageName,
                    fileUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
        } catch (e: Exception) {
            Logger.w(fragmentTag, "grantUriPermission兜底失败（可忽略）: ${e.message}")
        }
        
        lifecycleScope.launch {
            try {
                val resolvedDisplayName = resolveSharedFileName(fileUri)
                Logger.d(fragmentTag, "最终使用的文件名: $resolvedDisplayName")
                val fileExtension = resolvedDisplayName.substringAfterLast('.', "").lowercase()
                Logger.d(fragmentTag, "文件扩展名: $fileExtension")

                // Only these three extensions get the text/comic choice. Every other extension,
                // including an empty one, is imported in book mode.
                if (fileExtension in listOf("epub", "pdf", "mobi")) {
                    // EPUB/PDF/MOBI → 显示文字版/漫画版选择对话框
                    Logger.d(fragmentTag, "✅ 检测到EPUB/PDF/MOBI文件，显示文字版/漫画版选择对话框")
                    withContext(Dispatchers.Main) {
                        processSharedFileInMain(
                            fileUri = fileUri,
                            resolvedDisplayName = resolvedDisplayName,
                            fileExtension = fileExtension
                        )
                    }
                } else {
                    // 其他格式 → 直接导入（文字版）
                    Logger.d(fragmentTag, "其他格式文件，直接导入（文字版）")
                    // If the network check fails, the import stops here.
                    if (!checkNetworkBeforeTask(
                            taskType = GlobalProgressManager.TaskType.FILE_IMPORT,
                            params = mapOf("fileExtension" to fileExtension, "mode" to "book")
                        )) return@launch
                    executeWithService { importAsBookTask(fileUri) }
                }
            } catch (e: Exception) {
                Logger.e(fragmentTag, "文件导入检测异常", e)
                // The name is resolved again for the fallback. If that also throws, the empty name
                // gives an empty extension.
                val fallbackDisplayName = try {
                    resolveSharedFileName(fileUri)
                } catch (_: Exception) {
                    ""
                }
                val fallbackExtension = fallbackDisplayName.substringAfterLast('.', "").lowercase()
                if (!checkNetworkBeforeTask(
                        taskType = GlobalProgressManager.TaskType.FILE_IMPORT,
                        params = mapOf("fileExtension" to fallbackExtension, "mode" to "book")
                    )) return@launch
                executeWithService { importAsBookFallbackTask(fileUri) }
            }
        }
    }
    
}
