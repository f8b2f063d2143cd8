/*
 * Submits an audio Uri to the shared CloudTaskFramework singleton as an "audio_import" task and
 * returns the task ID that execute hands back. With no network nothing is submitted and an empty
 * string comes back. Otherwise a name is taken from the Uri, or a timestamped .wav name is
 * generated, and it is sent as both fileName and displayName. The framework does the work itself,
 * so executeTask only reports success.
 */
package com.calnolia.xtplushpaper.import_

import android.content.Context
import android.net.Uri

import com.calnolia.xtplushpaper.CloudTaskFramework
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.download.FileDownloader
import com.calnolia.xtplushpaper.manager.DownloadedFileManager
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.utils.NetworkUtils

/**
 * 音频导入处理器
 * 负责将音频文件提交到云端任务框架
 */
class AudioImportHandler(
    context: Context,
    private val fileDownloader: FileDownloader,
    private val fileManager: DownloadedFileManager
) : BaseProgressHandler(context, GlobalProgressManager.TaskType.AUDIO_IMPORT) {

    @Volatile
    private var backgroundService: UnifiedBackgroundService? = null

    /**
     * 开始音频导入任务
     */
    fun startAudioImport(audioUri: Uri): String {
        // Only this failure is logged; the caller gets an empty string instead of a task ID.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            logger.e(tag, context.getString(R.string.import_audio_error_no_internet))
            return ""
        }

        // For example, a Uri with no usable last segment while currentTimeMillis returns 12345
        // gets the name audio_12345.wav.
        val audioFileName = getAudioFileName(audioUri) ?: "audio_${System.currentTimeMillis()}.wav"

        val factory = CloudTaskFramework.getInstance(context)
        factory.registerDefaultProcessors()
        return factory.execute(
            taskType = "audio_import",
            sourceData = audioUri,
            metadata = mapOf("fileName" to audioFileName, "displayName" to audioFileName),
            false
        )
    }

    /**
     * 任务由云端框架执行，此处直接返回成功
     */
    override suspend fun executeTask(taskId: String, params: Array<out Any>): Boolean {
        return true
    }

    // 取最后一段路径中 '/' 之后的部分；不含 '/' 时返回整段
    private fun getAudioFileName(uri: Uri): String? {
        // A blank result becomes null, so the caller switches to the generated name.
        return uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
    }

    fun setBackgroundService(service: UnifiedBackgroundService?) {
        backgroundService = service
    }
}
