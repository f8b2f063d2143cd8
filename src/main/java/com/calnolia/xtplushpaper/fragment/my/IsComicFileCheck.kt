/*
 * Classifies a file as comic or text, first by keywords in its lowercased name and then by a size
 * threshold. Any unexpected exception returns false, which means text.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.net.Uri

import com.calnolia.xtplushpaper.utils.Logger

/**
 * 判断文件是否为漫画的检查逻辑。
 */
internal class IsComicFileCheck(
    private val fileName: String,
    private val fragment: ImportFragment,
    private val fileUri: Uri
) {

    fun check(): Boolean {
        return try {
            val lowerFileName = fileName.lowercase()

            val comicKeywords = listOf(
                "漫画", "comic", "manga", "动画", "anime", "cartoon",
                "漫", "画", "絵", "图", "册", "集"
            )

            for (keyword in comicKeywords) {
                // The first matching keyword wins, and single characters such as "画" match any
                // name that contains them.
                if (lowerFileName.contains(keyword)) {
                    Logger.d(fragment.fragmentTag, "✅ 通过关键词判断为漫画: $fileName")
                    return true
                }
            }

            try {
                val fileSize = fragment.getFileSize(fileUri)
                // The threshold is 52,428,800 bytes, so a 60 MB file passes and logs "60MB", with
                // the division truncating.
                if (fileSize > 50 * 1024 * 1024) {
                    Logger.d(fragment.fragmentTag, "✅ 通过文件大小判断为漫画: ${fileSize / (1024 * 1024)}MB")
                    return true
                }
            } catch (e: Exception) {
                // A size failure only skips this step, so the result falls through to text.
                Logger.w(fragment.fragmentTag, "获取文件大小失败，跳过大小判断: ${e.message}")
            }

            Logger.d(fragment.fragmentTag, "判断为文字版: $fileName")
            false

        } catch (e: Exception) {
            Logger.e(fragment.fragmentTag, "判断文件类型异常", e)
            false
        }
    }
}
