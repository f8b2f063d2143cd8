/*
 * Classifies a picked file as comic or text. A match on any filename keyword wins first; otherwise
 * a size above 50 MB counts as comic, and any failure falls back to text.
 */
package com.calnolia.xtplushpaper.fragment

import android.net.Uri
import com.calnolia.xtplushpaper.utils.Logger

/**
 * 判断文件是否为漫画文件
 * 基于文件大小和文件名关键词进行判断
 * @param fileName 文件名
 * @param fileUri 文件URI
 * @return true表示是漫画文件，false表示是文字版文件
 */
internal suspend fun ImportFragment.isComicFile(fileName: String, fileUri: Uri): Boolean
{
    try
    {
        // 1. 检查文件名关键词
        val lowerFileName = fileName.lowercase()
        // Keywords are matched against the lowercased name, so Latin keywords ignore case. The
        // single characters here match any name that contains them anywhere.
        val comicKeywords = listOf(
            "漫画", "comic", "manga", "动画", "anime", "cartoon",
            "漫", "画", "絵", "图", "册", "集"
        )

        for (keyword in comicKeywords)
        {
            if (lowerFileName.contains(keyword))
            {
                Logger.d(fragmentTag, "✅ 通过关键词判断为漫画: $fileName")
                return true
            }
        }

        // 2. 检查文件大小
        try
        {
            // If reading the size fails, only this check is skipped, and the file is then treated
            // as text.
            val fileSize = getFileSize(fileUri)

            // 如果文件大于50MB，判断为漫画
            if (fileSize > 50 * 1024 * 1024)
            { // 50MB
                // Example: a 60 MB file is 62914560 bytes, which is above 52428800, and integer
                // division logs it as 60MB.
                Logger.d(fragmentTag, "✅ 通过文件大小判断为漫画: ${fileSize / (1024 * 1024)}MB")
                return true

            }
        }
        catch (e: Exception)
        {
            Logger.w(fragmentTag, "获取文件大小失败，跳过大小判断: ${e.message}")
        }
        Logger.d(fragmentTag, "判断为文字版: $fileName")
        return false
    }
    catch (e: Exception)
    {
        // Any other exception also yields false rather than propagating to the caller.
        Logger.e(fragmentTag, "判断文件类型异常", e)
        return false
    }
}
