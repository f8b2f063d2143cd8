/*
 * Receives import requests for URLs, images, audio, video, XTG/XTH links and shared files, and
 * hands each to an import routine launched in the fragment's lifecycleScope. Most of these
 * routines run from a delayed post on the view. A URL whose path ends in pdf or epub first opens
 * an action sheet for choosing comic or book mode. A shared file is parked in pendingSharedFileUri
 * until the fragment is attached, has a view and its view lifecycle is at least STARTED. Its
 * resolved file name then routes it either to a mode dialog or to a direct text import gated by a
 * network check.
 */
package com.calnolia.xtplushpaper.fragment

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseServiceFragment
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImportFragment : BaseServiceFragment() {

    /**
     * Holds at most one waiting shared file; a newer startFileImport overwrites one not yet
     * dispatched.
     */
    private var pendingSharedFileUri: Uri? = null

    fun startUrlImport(url: String) {
        Logger.d("ImportFragment", "自动开始URL导入: $url")
        val ext = url.substringBefore("?")
            .substringBefore("#")
            .substringAfterLast('.', "")
            .lowercase()
            .takeIf { it.isNotBlank() }
        if (ext in listOf("pdf", "epub")) {
            showUrlModeDialogAndGetSelection(url, ext)
            return
        }
        // Runs only when a view exists; with a null view the delayed import is never posted.
        view?.postDelayed(
            {
                lifecycleScope.launch {
                    importUrl(this@ImportFragment, url, "book")
                }
            },
            500
        )
    }

    private fun showUrlModeDialogAndGetSelection(url: String, ext: String?) {
        // The dialog needs an attached fragment for getString and a context.
        if (!isAdded) {
            Logger.w(getFragmentTag(), "Fragment未附着，跳过URL模式选择")
            return
        }
        val ctx = context ?: return
        val options = arrayOf(
            getString(R.string.url_import_mode_comic),
            getString(R.string.url_import_mode_book)
        )
        // Only the comic option, index 0, gets a badge: the remaining count as text, or null when
        // the status or its remaining value is unknown.
        val status = com.calnolia.xtplushpaper.manager.QuotaManager.getQuotaStatus("/api/v1/ai/convert_xtc_and_submit")
        val badges = arrayOf(
            status?.remaining?.toString(),
            null
        )
        val sheet = com.calnolia.xtplushpaper.utils.ActionSheetDialog(ctx)
            .setTitle(getString(R.string.url_import_mode_title))
            .setOptionsWithBadges(options, badges)
            .setOnOptionClickListener { index ->
                val mode = if (index == 0) "comic" else "book"
                submitUrlImportWithMode(url, ext, mode)
            }
        // 动态配额变化：监听当前页面的配额进行更新
        lifecycleScope.launch {
            com.calnolia.xtplushpaper.manager.QuotaManager.getQuotaFlow("/api/v1/ai/convert_xtc_and_submit")
                .collect(quotaDialogCollector(this@ImportFragment, sheet))
        }
        sheet.show()
    }

    private fun submitUrlImportWithMode(url: String, ext: String?, mode: String) {
        // Same view-dependent posting as the other starters, with a 200 ms delay after the choice.
        view?.postDelayed(
            {
                lifecycleScope.launch {
                    importUrlWithMode(this@ImportFragment, ext, mode, url)
                }
            },
            200
        )
    }

    fun startImageImport(imageUri: Uri) {
        view?.postDelayed(
            {
                lifecycleScope.launch {
                    importImage(this@ImportFragment, imageUri)
                }
            },
            500
        )
    }

    fun startAudioImport(audioUri: Uri) {
        view?.postDelayed(
            {
                lifecycleScope.launch {
                    importAudio(this@ImportFragment, audioUri)
                }
            },
            500
        )
    }

    fun startVideoImport(videoUri: Uri) {
        view?.postDelayed(
            {
                lifecycleScope.launch {
                    importVideo(this@ImportFragment, videoUri)
                }
            },
            500
        )
    }

    fun startXtgXthImport(url: String) {
        Logger.d(getFragmentTag(), "自动开始阅星曈格式导入: $url")
        view?.postDelayed(
            {
                lifecycleScope.launch {
                    importXtgXth(this@ImportFragment, url)
                }
            },
            500
        )
    }

    fun startFileImport(fileUri: Uri) {
        Logger.d(getFragmentTag(), "========== startFileImport 被调用 ==========")
        Logger.d(getFragmentTag(), "文件URI: $fileUri")

        // Stores the URI first so the dispatch below can keep it if the fragment is not ready yet.
        pendingSharedFileUri = fileUri
        dispatchPendingSharedFile()
    }

    private fun dispatchPendingSharedFile() {
        val uri = pendingSharedFileUri ?: return
        if (!isReadyForSharedFileHandling()) {
            Logger.d(getFragmentTag(), "Fragment未就绪，等待生命周期恢复后再处理分享文件")
            return
        }
        // Cleared before launching so a repeated dispatch cannot import the same file twice.
        pendingSharedFileUri = null
        lifecycleScope.launch {
            // The coroutine can run after detachment, so attachment is checked again inside it.
            if (!isAdded) {
                Logger.w(getFragmentTag(), "Fragment未附着，跳过处理分享文件")
                return@launch
            }
            processSharedFileImport(uri)
        }
    }

    private fun isReadyForSharedFileHandling(): Boolean {
        if (!isAdded || view == null) {
            return false
        }
        return try {
            // viewLifecycleOwner throws IllegalStateException when no view exists; that case
            // counts as not ready.
            viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        } catch (_: IllegalStateException) {
            false
        }
    }

    private fun processSharedFileImport(fileUri: Uri) {

        // For content URIs, the app grants read access to its own package; a failure is only
        // logged and the import still proceeds.
        try {
            val ctx = context
            if (ctx != null && fileUri.scheme.equals("content", ignoreCase = true)) {
                ctx.grantUriPermission(ctx.packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        } catch (e: Exception) {
            Logger.w(getFragmentTag(), "grantUriPermission兜底失败（可忽略）: ${e.message}")
        }

        lifecycleScope.launch {
            try {
                val fileName = resolveSharedFileName(fileUri)

                Logger.d(getFragmentTag(), "最终使用的文件名: $fileName")
                // "Notes.final.PDF" gives "pdf"; a name without a dot gives "" and takes the else
                // branch.
                val ext = fileName.substringAfterLast('.', "").lowercase()
                Logger.d(getFragmentTag(), "文件扩展名: $ext")

                if (ext in listOf("epub", "pdf", "mobi")) {
                    Logger.d(getFragmentTag(), "✅ 检测到EPUB/PDF/MOBI文件，显示文字版/漫画版选择对话框")

                    // The mode dialog is shown on the main dispatcher.
                    withContext(Dispatchers.Main) {
                        showSharedFileModeDialog(this@ImportFragment, fileUri, fileName, ext)
                    }
                } else {
                    Logger.d(getFragmentTag(), "其他格式文件，直接导入（文字版）")
                    // A failed network check ends the import here, before the service is used.
                    if (!checkNetworkBeforeTask(com.calnolia.xtplushpaper.manager.GlobalProgressManager.TaskType.FILE_IMPORT, mapOf("fileExtension" to ext, "mode" to "book"))) {
                        return@launch
                    }
                    executeWithService {
                        importSharedFileAsText(this@ImportFragment, fileUri)
                    }
                }
            } catch (e: Exception) {
                Logger.e(getFragmentTag(), "文件导入检测异常", e)

                // The name is resolved again for the fallback path; if that also throws, the
                // extension becomes "".
                val fallbackFileName = try {
                    resolveSharedFileName(fileUri)
                } catch (_: Exception) {
                    ""
                }
                val fallbackExt = fallbackFileName.substringAfterLast('.', "").lowercase()
                if (!checkNetworkBeforeTask(com.calnolia.xtplushpaper.manager.GlobalProgressManager.TaskType.FILE_IMPORT, mapOf("fileExtension" to fallbackExt, "mode" to "book"))) {
                    return@launch
                }
                executeWithService {
                    importSharedFileFallback(this@ImportFragment, fileUri)
                }
            }
        }
    }

    /**
     * First uses getFileNameFromUri. Next it takes the last path segment, split on '/' or '\',
     * decoded and trimmed, so "/dir/b.txt" gives "b.txt". Otherwise it returns a timestamped name
     * that has no extension.
     */
    private fun resolveSharedFileName(fileUri: Uri): String {
        val resolved = getFileNameFromUri(fileUri)
        if (!resolved.isNullOrBlank()) {
            return resolved
        }

        val fallback = fileUri.path ?: ""
        Logger.d(getFragmentTag(), "从URI路径获取: $fallback")
        if (fallback.isBlank()) {

            return "shared_file_${System.currentTimeMillis()}"
        }
        val leaf = fallback.substringAfterLast('/').substringAfterLast('\\')
        val decoded = Uri.decode(leaf).trim()
        return decoded.ifBlank { "shared_file_${System.currentTimeMillis()}" }
    }

    /**
     * Runs checkComicFile on the IO dispatcher and returns its result to the suspended caller.
     */
    private suspend fun isComicFile(fileUri: Uri, fileName: String): Boolean = withContext(Dispatchers.IO) {
        checkComicFile(fileName, this@ImportFragment, fileUri)
    }

}
