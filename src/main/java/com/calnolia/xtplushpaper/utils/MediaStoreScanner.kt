/*
 * Queries the MediaStore Downloads collection for document files by extension and add date, newest
 * first, and turns each row whose resolved path still exists on disk into a DownloadedFile. The
 * three public scan methods differ only in the extension list and default limit they pass to
 * scanMediaStore, which they run on the IO dispatcher. scanMediaStore builds the SQL selection and
 * its argument list in step, then maps each row to a file path through buildFilePath.
 * scanOnlyXtPlusHPaperDir is read at query time, so setting it before a scan changes that scan's
 * query. getFileUri maps a path back to a content URI, and addScannedFilesToManager hands a file
 * list to a DownloadedFileManager.
 */
package com.calnolia.xtplushpaper.utils

import android.content.ContentResolver
import android.content.Context
import android.content.ContentUris
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.calnolia.xtplushpaper.data.DownloadedFile
import com.calnolia.xtplushpaper.manager.DownloadedFileManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * MediaStore 文件扫描工具类
 *
 * 使用 Android MediaStore API 扫描 Download 目录中的文件
 */
class MediaStoreScanner(private val context: Context) {

    private val tag = "MediaStoreScanner"

    /**
     * COMIC_EXTENSIONS repeats two BOOK_EXTENSIONS entries, and list concatenation keeps
     * duplicates, so ALL_SUPPORTED_EXTENSIONS has 13 entries with pdf and epub twice; each entry
     * becomes its own LIKE placeholder, which only repeats an OR term.
     */
    companion object {
        // 支持的图书格式
        private val BOOK_EXTENSIONS = listOf(
            "pdf", "mobi", "txt", "epub", "doc", "docx",
            "xtg", "xth", "xtc", "xtch", "xtcg"
        )

        // 支持的漫画格式
        private val COMIC_EXTENSIONS = listOf("pdf", "epub")

        // 所有支持的格式（图书 + 漫画，直接合并）
        private val ALL_SUPPORTED_EXTENSIONS = BOOK_EXTENSIONS + COMIC_EXTENSIONS

        // MediaStore 相对路径（没有开头的 /）
        private const val RELATIVE_PATH = "XtPlusHPaper/"
    }

    /**
     * 扫描模式（可配置）
     *
     * true: 只扫描 XtPlusHPaper/ 子目录
     * false: 扫描整个 Download/ 目录（包括所有子目录）
     */
    var scanOnlyXtPlusHPaperDir: Boolean = false

    /**
     * 扫描最新的书本文件
     *
     * @param limit 返回的最大文件数量
     * @param sinceTime 只扫描此时间之后的文件（毫秒时间戳）
     * @return 文件列表
     */
    suspend fun scanLatestBookFiles(limit: Int = 1, sinceTime: Long = 0): List<DownloadedFile> =
        withContext(Dispatchers.IO) {
            // Any exception here, including one from logging, yields an empty list; scanMediaStore
            // catches its own query failures, so a partial list can also come back from a scan
            // that failed midway.
            try {
                Logger.d(tag, "开始扫描最新书本文件: limit=$limit, sinceTime=$sinceTime")

                // With the default limit of 1 this returns at most the single newest matching book
                // file.
                val files = scanMediaStore(BOOK_EXTENSIONS, limit, sinceTime)

                Logger.d(tag, "✅ 扫描到 ${files.size} 个书本文件")
                files.forEach { file ->
                    Logger.d(tag, "  - ${file.fileName} (${file.getFormattedSize()}, ${file.getFormattedDate()})")
                }

                files
            } catch (e: Exception) {
                Logger.e(tag, "扫描书本文件失败", e)
                emptyList()
            }
        }

    /**
     * 扫描最新的漫画文件
     *
     * @param limit 返回的最大文件数量
     * @param sinceTime 只扫描此时间之后的文件（毫秒时间戳）
     * @return 文件列表
     */
    suspend fun scanLatestComicFiles(limit: Int = 1, sinceTime: Long = 0): List<DownloadedFile> =
        withContext(Dispatchers.IO) {
            try {
                Logger.d(tag, "开始扫描最新漫画文件: limit=$limit, sinceTime=$sinceTime")

                val files = scanMediaStore(COMIC_EXTENSIONS, limit, sinceTime)

                Logger.d(tag, "✅ 扫描到 ${files.size} 个漫画文件")
                files.forEach { file ->
                    Logger.d(tag, "  - ${file.fileName} (${file.getFormattedSize()}, ${file.getFormattedDate()})")
                }

                files
            } catch (e: Exception) {
                Logger.e(tag, "扫描漫画文件失败", e)
                emptyList()
            }
        }

    /**
     * 扫描最新的文件
     *
     * @param limit 返回的最大文件数量
     * @param sinceTime 只扫描此时间之后的文件（毫秒时间戳）
     * @return 文件列表
     */
    suspend fun scanLatestFiles(limit: Int = 10, sinceTime: Long = 0): List<DownloadedFile> =
        withContext(Dispatchers.IO) {
            try {
                Logger.d(tag, "开始扫描最新文件: limit=$limit, sinceTime=$sinceTime")

                // The default limit of 10 applies here, unlike the book and comic scans, which
                // default to 1.
                val files = scanMediaStore(ALL_SUPPORTED_EXTENSIONS, limit, sinceTime)

                Logger.d(tag, "✅ 扫描到 ${files.size} 个文件")
                files.forEach { file ->
                    Logger.d(tag, "  - ${file.fileName} (${file.getFormattedSize()}, ${file.getFormattedDate()})")
                }

                files
            } catch (e: Exception) {
                Logger.e(tag, "扫描文件失败", e)
                emptyList()
            }
        }

    /**
     * 使用 MediaStore API 扫描文件（内部实现）
     *
     * @param extensions 支持的文件扩展名列表
     * @param limit 最大返回数量
     * @param sinceTime 只扫描此时间之后的文件（毫秒时间戳）
     * @return 文件列表（按下载时间倒序）
     */
    private fun scanMediaStore(extensions: List<String>, limit: Int, sinceTime: Long): List<DownloadedFile> {
        // Collects results in cursor order, so the list stays newest first as the query sorts by
        // date_added descending.
        val files = mutableListOf<DownloadedFile>()
        val contentResolver: ContentResolver = context.contentResolver

        // 构建查询条件
        val selectionBuilder = StringBuilder()
        val selectionArgs = mutableListOf<String>()

        // 1. 必须在 Download 目录下（可选：只扫描 XtPlusHPaper 子目录）
        if (scanOnlyXtPlusHPaperDir) {
            // The path placeholder must come first, because selectionArgs is filled in the same
            // order as the ? marks appear: path, then extensions, then time.
            selectionBuilder.append("relative_path LIKE ?")
            selectionArgs.add("%${RELATIVE_PATH}%")
        } else {
            // 扫描整个下载目录及所有子目录（不限制路径）
            Logger.d(tag, "扫描模式：整个 Download/ 目录（包括所有子目录）")
        }

        // 2. 文件扩展名匹配（使用 _display_name 字段）
        val extensionConditions = extensions.joinToString(" OR ") {
            "_display_name LIKE ?"
        }
        // An empty extensions list adds no extension clause, and the AND is only inserted when an
        // earlier clause exists.
        if (extensionConditions.isNotEmpty()) {
            if (selectionBuilder.isNotEmpty()) {
                selectionBuilder.append(" AND ")
            }
            selectionBuilder.append("($extensionConditions)")
        }

        // 3. 时间过滤（使用 date_added 字段，单位：秒）
        if (sinceTime > 0) {
            if (selectionBuilder.isNotEmpty()) {
                selectionBuilder.append(" AND ")
            }
            selectionBuilder.append("date_added >= ?")
        }

        // For example, with the flag on, the comic list and sinceTime > 0 this is "relative_path
        // LIKE ? AND (_display_name LIKE ? OR _display_name LIKE ?) AND date_added >= ?" with args
        // "%XtPlusHPaper/%", "%.pdf", "%.epub" and the seconds value.
        val selection = selectionBuilder.toString()

        // 添加扩展名参数
        extensions.forEach { ext ->
            selectionArgs.add("%.$ext")
        }

        // 添加时间参数（转换为秒）
        if (sinceTime > 0) {
            // Integer division truncates, e.g. sinceTime 1700000000500 becomes "1700000000", which
            // lets rows from earlier in that same second through the query.
            selectionArgs.add((sinceTime / 1000).toString())
        }

        // 构建查询列
        val projection = arrayOf(
            MediaStore.Downloads._ID,
            MediaStore.Downloads.DISPLAY_NAME,
            MediaStore.Downloads.SIZE,
            MediaStore.Downloads.DATE_ADDED,
            MediaStore.Downloads.RELATIVE_PATH
        )

        try {
            contentResolver.query(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs.toTypedArray(),
                "${MediaStore.Downloads.DATE_ADDED} DESC" // 按下载时间倒序
            )?.use { cursor ->
                var count = 0
                // moveToNext runs before the limit check, so limit 0 or less reads one row and
                // stops with an empty list; skipped rows never raise count, so the loop may walk
                // past many missing files to fill the limit.
                while (cursor.moveToNext() && count < limit) {
                    try {
                        val idIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID)
                        val nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)
                        val sizeIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads.SIZE)
                        val dateIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DATE_ADDED)
                        val pathIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads.RELATIVE_PATH)

                        cursor.getLong(idIndex)
                        // A row with no display name is skipped without using up the limit.
                        val displayName = cursor.getString(nameIndex) ?: continue
                        val size = cursor.getLong(sizeIndex)
                        val dateAdded = cursor.getLong(dateIndex) // 秒
                        // A null relative path becomes empty, so the file resolves directly under
                        // the external storage root.
                        val relativePath = cursor.getString(pathIndex) ?: ""

                        // 构建完整路径
                        val filePath = buildFilePath(relativePath, displayName)

                        // 验证文件是否存在（避免使用已删除的文件）
                        val file = File(filePath)
                        // The existence check uses the path buildFilePath produced, so a row is
                        // dropped whenever that guess does not match a real file.
                        if (!file.exists()) {
                            Logger.w(tag, "文件不存在，跳过: $filePath")
                            continue
                        }

                        // 转换为毫秒时间戳
                        val dateAddedMillis = dateAdded * 1000

                        // 额外的时间过滤（确保精确）
                        if (sinceTime > 0 && dateAddedMillis < sinceTime) {
                            // Catches the rows the truncated seconds argument let through:
                            // sinceTime 1700000000500 and date_added 1700000000 give 1700000000000
                            // ms, which is below sinceTime and skipped.
                            continue
                        }

                        files.add(
                            DownloadedFile(
                                displayName,
                                filePath,
                                size,
                                dateAddedMillis
                            )
                        )

                        // Only rows that reached files.add count toward the limit.
                        count++
                    } catch (e: Exception) {
                        // A failure on one row is logged and the loop moves to the next row.
                        Logger.e(tag, "解析文件信息失败", e)
                    }
                }
            }
        } catch (e: SecurityException) {
            // Either catch returns whatever was collected before the failure rather than
            // rethrowing.
            Logger.w(tag, "MediaStore 查询被拒绝（可能是权限问题）: ${e.message}")
            Logger.d(tag, "提示：Android 10-12 访问 Downloads 可能需要 READ_EXTERNAL_STORAGE 权限")
        } catch (e: Exception) {
            Logger.e(tag, "查询 MediaStore 失败: ${e.message}", e)
        }

        return files
    }

    /**
     * 构建文件完整路径
     *
     * @param relativePath MediaStore 的相对路径
     * @param displayName 文件名
     * @return 完整文件路径
     */
    private fun buildFilePath(relativePath: String, displayName: String): String {
        // relativePath is taken as relative to the external storage root, as MediaStore reports
        // it, e.g. "Download/XtPlusHPaper/".
        return try {
            // 如果 relativePath 已经包含 displayName，说明是完整路径，存在时直接使用
            if (relativePath.contains(displayName)) {
                val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                // Used only when the path appears to end in the file name and that path exists,
                // e.g. relativePath "Download/a.pdf" with displayName "a.pdf"; otherwise control
                // falls to the join below.
                val fullPath = File(Environment.getExternalStorageDirectory(), relativePath).absolutePath
                if (File(fullPath).exists()) {
                    return fullPath
                }
            }
            // 否则，使用 relativePath 目录拼接文件名
            val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // Every row not matched above resolves under its relativePath on external storage.
            val relativeDir = File(Environment.getExternalStorageDirectory(), relativePath)
            // For example "Download/XtPlusHPaper/" and "a.pdf" give <external storage
            // root>/Download/XtPlusHPaper/a.pdf.
            File(relativeDir, displayName).absolutePath
        } catch (e: Exception) {
            Logger.e(tag, "构建文件路径失败: relativePath=$relativePath, displayName=$displayName", e)
            // 降级：返回默认路径
            val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // The fallback resolves under Download/XtPlusHPaper, so callers always get a
            // string.
            File(File(downloadDir, "XtPlusHPaper"), displayName).absolutePath
        }
    }

    /**
     * 将扫描到的文件添加到 DownloadedFileManager
     *
     * @param files 扫描到的文件列表
     * @param fileManager DownloadedFileManager 实例
     */
    fun addScannedFilesToManager(files: List<DownloadedFile>, fileManager: DownloadedFileManager) {
        try {
            // The try wraps the whole loop, so one failing add stops the remaining files; only
            // name and path are passed, not size or date.
            files.forEach { file ->
                fileManager.addDownloadedFile(file.fileName, file.filePath)
            }
            Logger.d(tag, "✅ 已将 ${files.size} 个文件添加到 DownloadedFileManager")
        } catch (e: Exception) {
            Logger.e(tag, "添加文件到 DownloadedFileManager 失败", e)
        }
    }

    /**
     * 获取文件的 content:// URI
     *
     * @param filePath 文件完整路径
     * @return Uri? 文件的 content URI，找不到则返回 null
     */
    suspend fun getFileUri(filePath: String): Uri? = withContext(Dispatchers.IO) {
        try {
            val file = File(filePath)
            // The file must exist on disk, though the lookup below uses only its name, not its
            // directory.
            if (!file.exists()) {
                Logger.w(tag, "文件不存在: $filePath")
                return@withContext null
            }

            // 从 MediaStore 的 XtPlusHPaper 目录中按文件名查找 URI
            val fileName = file.name
            val contentResolver = context.contentResolver

            // Matches the exact display name among rows whose relative path contains
            // "XtPlusHPaper/", so a same-named file in any such directory can match.
            contentResolver.query(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Downloads._ID),
                "${MediaStore.Downloads.DISPLAY_NAME} = ? AND ${MediaStore.Downloads.RELATIVE_PATH} LIKE ?",
                arrayOf(fileName, "%XtPlusHPaper/%"),
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // No sort order is given, so when several rows match, which one comes first is
                    // not set by this code.
                    val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID))
                    return@withContext ContentUris.withAppendedId(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        id
                    )
                }
            }

            // Reached when the query returns no row or the resolver returns a null cursor.
            return@withContext null
        } catch (e: Exception) {
            Logger.e(tag, "获取文件 URI 失败: $filePath", e)
            return@withContext null
        }
    }

}
