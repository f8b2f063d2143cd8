/*
 * Fills a CloudTaskFramework with task processors in two passes. registerDefaults builds one
 * processor from each factory in builtInFactories, using the given Context. registerPlaceholders
 * then adds a processor that always fails, but only for listed task types that the framework does
 * not yet cover. Calling registerDefaults first keeps the built-in processors from being shadowed
 * by placeholders.
 */
package com.calnolia.xtplushpaper

import android.content.Context

import com.calnolia.xtplushpaper.processors.BookTaskProcessors
import com.calnolia.xtplushpaper.processors.OtherTaskProcessors
import com.calnolia.xtplushpaper.utils.Logger

/**
 * 负责将内置的 Processor 及占位 Processor 注册到 [CloudTaskFramework].
 */
object CloudTaskProcessorRegistry {

    /**
     * A fresh processor is built from every factory on each call, so calling this twice registers
     * new instances. What happens to an existing processor of the same type is decided by
     * registerProcessor.
     */
    fun registerDefaults(framework: CloudTaskFramework, appContext: Context) {
            builtInFactories.forEach { factory ->
                framework.registerProcessor(factory(appContext))
            }
            Logger.i("CloudTaskProcessorRegistry", "已注册内置 Processor")

    }

    /**
     * The hasProcessor check is evaluated at call time, so only types still uncovered then receive
     * a placeholder.
     */
    fun registerPlaceholders(framework: CloudTaskFramework, appContext: Context) {
        // 为尚未注册 processor 的类型注册占位 processor
        placeholderTaskTypes.forEach { taskType ->
            if (!framework.hasProcessor(taskType)) {
                framework.registerProcessor(PlaceholderProcessor(taskType, appContext))
            }
        }
        Logger.i("CloudTaskProcessorRegistry", "已注册占位 Processor: ${placeholderTaskTypes.joinToString()}")
    }

    /**
     * Twenty-four type keys; each one is checked individually against the framework before a
     * placeholder is added.
     */
    private val placeholderTaskTypes = listOf(
        "pdf", "mobi", "txt", "epub",
        "bin", "comic_pdf", "comic_epub", "comic_mobi",
        "url", "book_store", "clipboard", "hot_news",
        "xtg", "xth", "xtc", "xtch", "xtcg", "xtgxth",
        "todo", "word_card", "wallpaper", "wallpaper_library", "calendar", "text_to_image"
    )

    /**
     * Holds factories rather than instances, so each processor is created with the Context passed
     * to registerDefaults.
     */
    private val builtInFactories: List<(Context) -> CloudTaskProcessor> = listOf(
        // 书籍
        { ctx -> BookTaskProcessors.PdfTaskProcessor(ctx) },
        { ctx -> BookTaskProcessors.MobiTaskProcessor(ctx) },
        { ctx -> BookTaskProcessors.TxtTaskProcessor(ctx) },
        { ctx -> BookTaskProcessors.EpubTaskProcessor(ctx) },
        { ctx -> BookTaskProcessors.HotNewsTaskProcessor(ctx) },
        // 其他
        { ctx -> OtherTaskProcessors.BinTaskProcessor(ctx) },
        { ctx -> OtherTaskProcessors.ComicPdfTaskProcessor(ctx) },
        { ctx -> OtherTaskProcessors.ComicEpubTaskProcessor(ctx) },
        { ctx -> OtherTaskProcessors.ComicMobiTaskProcessor(ctx) },
        { ctx -> OtherTaskProcessors.UrlTaskProcessor(ctx) },
        { ctx -> OtherTaskProcessors.BookStoreTaskProcessor(ctx) },
        { ctx -> OtherTaskProcessors.ClipboardTaskProcessor(ctx) },
        { ctx -> OtherTaskProcessors.TodoTaskProcessor(ctx) },
        { ctx -> OtherTaskProcessors.WordCardTaskProcessor(ctx) },
        { ctx -> OtherTaskProcessors.XtgXthTaskProcessor(ctx) },
        { ctx -> OtherTaskProcessors.WallpaperTaskProcessor(ctx) },
        { ctx -> OtherTaskProcessors.WallpaperLibraryTaskProcessor(ctx) },
        { ctx -> OtherTaskProcessors.CalendarTaskProcessor(ctx) },
        { ctx -> OtherTaskProcessors.TextToImageTaskProcessor(ctx) }
    )

    /**
     * 简单占位实现：不执行实际处理，直接返回失败结果。
     */
    private class PlaceholderProcessor(
        override val taskType: String,
        private val appContext: Context
    ) : CloudTaskProcessor {
        override suspend fun process(
            context: Context,
            taskId: String,
            sourceData: Any?,
            metadata: Map<String, Any>,
            progressCallback: (Int, String) -> Unit
        ): TaskResult {
            // Reports progress 0 with an empty message before failing, so a progress listener
            // still gets one update.
            progressCallback(0, "")
            Logger.w("PlaceholderProcessor", "Processor not implemented for taskType=$taskType, taskId=$taskId")
            // The message carries the task type, e.g. "Processor not implemented: epub".
            return TaskResult.Failure("Processor not implemented: $taskType")
        }
    }
}
