package com.calnolia.xtplushpaper.manager

import android.content.Context
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.manager.GlobalProgressManager.TaskType.*
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class TaskQueueManager(private val context: Context) {

    private fun showToastOnMainThread(message: String) {
        // Toasts must be shown on the main thread, whatever thread the caller is on.
        MainScope().launch(Dispatchers.Main) {
            ToastUtils.showToast(context, message)
        }
    }

    // Decides from the task type and its metadata whether the task needs an internet connection.
    private fun requiresInternetNetwork(
        taskType: GlobalProgressManager.TaskType,
        metadata: Map<String, Any> = emptyMap()
    ): Boolean {
        // The when has no else, so a new TaskType must be classified here before this compiles.
        return when (taskType) {
            WEATHER_GENERATE, QUOTE_GENERATE, WORD_CARD_GENERATE -> true

            FILE_MANAGEMENT, BOOKMARK_LOAD, READ_TIME_LOAD,
            CALENDAR_GENERATE, SYSTEM_SETTINGS,
            WIFI_OPERATION, USAGE_STATS_GENERATE -> false

            FILE_IMPORT -> {
                val fileExtension = (metadata["fileExtension"] as? String)?.lowercase()
                    ?: context.getString(R.string.empty_string)

                // Unlike the branch below, mode is not lowercased here, so only an exact "comic"
                // counts.
                val isComicMode = metadata["mode"] == "comic"
                val isDocumentFile = fileExtension in listOf("pdf", "mobi")

                val needsInternet = isDocumentFile || isComicMode

                Logger.d("TaskQueueManager",
                    context.getString(
                        R.string.task_queue_file_import_type, fileExtension, needsInternet)
                            + if (isComicMode) " (漫画模式)" else ""
                )

                needsInternet
            }

            IMAGE_IMPORT, TEXT_TO_IMAGE, HOT_NEWS_READ, AUDIO_IMPORT, URL_IMPORT -> {
                val fileExtension = (metadata["fileExtension"] as? String)?.lowercase()
                val mode = (metadata["mode"] as? String)?.lowercase()

                val localFileFormats = setOf("txt", "epub", "bin", "xtg", "xth", "xtc", "xtch", "xtcg")

                val isLocalFileFormat = fileExtension in localFileFormats
                val isComicMode = mode == "comic"

                // Needs internet unless the extension is a local format outside comic mode. A
                // missing extension never matches, so it needs internet: "txt" gives false, but
                // "txt" in comic mode gives true.
                !(isLocalFileFormat && !isComicMode)
            }

            CLIPBOARD_IMPORT -> true
        }
    }
}
