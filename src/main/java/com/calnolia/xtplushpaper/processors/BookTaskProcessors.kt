/*
 * Holds the book-type cloud task processors and the helpers that prepare TXT uploads. Each
 * processor reports a fixed task type. In process, it switches to the IO dispatcher and hands its
 * source data, metadata, progress callback and itself to a matching format function. uploadFile
 * wraps the package-level upload function on the IO dispatcher. ensureUtf8TxtTempFile first calls
 * detectTxtCharset and then copies the content into a temp file in the cache directory,
 * re-encoding only UTF-16 input as UTF-8.
 */
package com.calnolia.xtplushpaper.processors

import android.content.Context
import android.net.Uri
import com.calnolia.xtplushpaper.CloudTaskProcessor
import com.calnolia.xtplushpaper.TaskResult
import com.calnolia.xtplushpaper.data.UploadResponse
import com.calnolia.xtplushpaper.utils.Logger
import java.io.File
import java.io.FileOutputStream
import kotlin.io.use
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 书籍类型任务处理器内部实现
 */
object BookTaskProcessors {
    private const val TAG = "BookTaskProcessors"

    class TxtTaskProcessor(internal val appContext: Context) : CloudTaskProcessor {
        override val taskType = "txt"

        override suspend fun process(
            context: Context,
            taskId: String,
            sourceData: Any?,
            metadata: Map<String, Any>,
            progressCallback: (progress: Int, message: String) -> Unit
        ): TaskResult = withContext(Dispatchers.IO) {
            // Passes the processor itself instead of the context parameter of process; the EPUB
            // and MOBI processors follow the same pattern.
            processTxtTask(sourceData, metadata, this@TxtTaskProcessor, progressCallback, taskId)
        }
    }

    class PdfTaskProcessor(internal val appContext: Context) : CloudTaskProcessor {
        override val taskType = "pdf"

        override suspend fun process(
            context: Context,
            taskId: String,
            sourceData: Any?,
            metadata: Map<String, Any>,
            progressCallback: (progress: Int, message: String) -> Unit
        ): TaskResult = withContext(Dispatchers.IO) {
            // Calls processPdfTask as an extension on this processor, whereas the other formats
            // receive the processor as an argument.
            this@PdfTaskProcessor.processPdfTask(sourceData, metadata, progressCallback, taskId)
        }
    }

    class EpubTaskProcessor(internal val appContext: Context) : CloudTaskProcessor {
        override val taskType = "epub"

        override suspend fun process(
            context: Context,
            taskId: String,
            sourceData: Any?,
            metadata: Map<String, Any>,
            progressCallback: (progress: Int, message: String) -> Unit
        ): TaskResult = withContext(Dispatchers.IO) {
            processEpubSource(sourceData, metadata, this@EpubTaskProcessor, progressCallback, taskId)
        }
    }

    class MobiTaskProcessor(internal val appContext: Context) : CloudTaskProcessor {
        override val taskType = "mobi"

        override suspend fun process(
            context: Context,
            taskId: String,
            sourceData: Any?,
            metadata: Map<String, Any>,
            progressCallback: (progress: Int, message: String) -> Unit
        ): TaskResult = withContext(Dispatchers.IO) {
            mobiProcess(sourceData, metadata, this@MobiTaskProcessor, progressCallback, taskId)
        }
    }

    class HotNewsTaskProcessor(
        private val appContext: Context
    ) : CloudTaskProcessor {
        override val taskType = "hot_news"

        override suspend fun process(
            context: Context,
            taskId: String,
            sourceData: Any?,
            metadata: Map<String, Any>,
            progressCallback: (progress: Int, message: String) -> Unit
        ): TaskResult = withContext(Dispatchers.IO) {
            // Unlike the other processors, this one passes no task ID, and metadata comes last.
            processHotNewsSource(sourceData, progressCallback, this@HotNewsTaskProcessor, metadata)
        }
    }

    internal suspend fun uploadFile(
        appContext: Context,
        uri: Uri,
        fileName: String,
        taskId: String? = null,
        taskType: String? = null,
        onProgress: (Int) -> Unit
    ): UploadResponse? {
        return withContext(Dispatchers.IO) {
            // The name is fully qualified so the call reaches the package-level uploadFile; an
            // unqualified name would resolve to this member and recurse.
            com.calnolia.xtplushpaper.processors.uploadFile(appContext, uri, fileName, taskId, taskType, onProgress)
        }
    }

    // ================== 辅助方法：TXT 文件编码处理 ==================

    internal fun ensureUtf8TxtTempFile(context: Context, uri: Uri, fileName: String): File? {
        // Declared outside the try's value so that the catch block can delete a temp file created
        // before a failure; the caller owns the returned file.
        var createdFile: File? = null
        return try {
            val detectedCharset = detectTxtCharset(context, uri)
            val tempFile = File.createTempFile("txt_", ".txt", context.cacheDir)
            createdFile = tempFile

            // Detection yields only UTF-16BE, UTF-16LE or UTF-8, so the else branch copies the
            // bytes unchanged.
            if (detectedCharset != null && detectedCharset.startsWith("UTF-16", ignoreCase = true)) {
                // If the resolver returns no stream, the elvis run block deletes the temp file and
                // returns null from the whole function, because run is inline.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    java.io.InputStreamReader(input, java.nio.charset.Charset.forName(detectedCharset)).use { reader ->
                        java.io.OutputStreamWriter(FileOutputStream(tempFile), Charsets.UTF_8).use { writer ->
                            reader.copyTo(writer)
                        }
                    }
                } ?: run { tempFile.delete(); return null }

                Logger.d(TAG, "TXT编码检测到$detectedCharset，已转换为UTF-8: $fileName")
            } else {
                context.contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(tempFile).use { output ->
                        input.copyTo(output)
                    }
                } ?: run { tempFile.delete(); return null }

                Logger.d(TAG, "TXT编码无需转换(视为UTF-8): $fileName")
            }
            tempFile
        } catch (e: Exception) {
            Logger.e(TAG, "处理TXT编码失败", e)
            createdFile?.delete()
            null
        }
    }

    /**
     * Picks a charset name from a byte order mark or from a zero-byte heuristic, and falls back to
     * UTF-8 for empty input, a missing stream or any exception.
     */
    private fun detectTxtCharset(context: Context, uri: Uri): String? {
        return try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                val bufferedInput = java.io.BufferedInputStream(input)
                // The mark lets reset rewind after the BOM probe, so the 2048-byte sample below
                // starts again at offset 0, BOM included.
                bufferedInput.mark(4096)

                val bomBuffer = ByteArray(4)
                val bomRead = bufferedInput.read(bomBuffer, 0, bomBuffer.size)
                bufferedInput.reset()

                if (bomRead >= 2) {
                    when {
                        // These returns exit detectTxtCharset itself, because use is inline.
                        bomBuffer[0] == 0xFE.toByte() && bomBuffer[1] == 0xFF.toByte() -> return "UTF-16BE"
                        bomBuffer[0] == 0xFF.toByte() && bomBuffer[1] == 0xFE.toByte() -> return "UTF-16LE"
                    }
                }

                val buffer = ByteArray(2048)
                val read = bufferedInput.read(buffer)
                if (read <= 0) return "UTF-8"

                var zeroEven = 0
                var zeroOdd = 0
                var evenTotal = 0
                var oddTotal = 0
                var i = 0
                // Counts zero bytes at the even and odd offsets of whole byte pairs and skips a
                // trailing odd byte. ASCII text in UTF-16LE, such as 41 00 42 00, gives oddRatio
                // 1.0 and evenRatio 0, so the LE branch wins.
                while (i + 1 < read) {
                    if (buffer[i] == 0.toByte()) zeroEven++
                    if (buffer[i + 1] == 0.toByte()) zeroOdd++
                    evenTotal++
                    oddTotal++
                    i += 2
                }

                // max(1, …) prevents division by zero when only one byte was read and the loop
                // never ran; both ratios are then 0, and the result is UTF-8.
                val evenRatio = zeroEven.toFloat() / max(1, evenTotal)
                val oddRatio = zeroOdd.toFloat() / max(1, oddTotal)

                when {
                    // Requires zeros mostly on one side and rarely on the other; mixed or sparse
                    // zeros fall back to UTF-8.
                    evenRatio > 0.3f && oddRatio < 0.1f -> "UTF-16BE"
                    oddRatio > 0.3f && evenRatio < 0.1f -> "UTF-16LE"
                    else -> "UTF-8"
                }
            } ?: "UTF-8"
        } catch (e: Exception) {
            Logger.e(TAG, "检测TXT编码失败，默认UTF-8", e)
            "UTF-8"
        }
    }
}
