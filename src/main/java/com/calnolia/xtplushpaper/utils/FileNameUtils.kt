/*
 * Works out a file name for a Uri, first from the content provider's display-name column and then
 * from the Uri's own path. It can also add an XT extension to names that have no extension or a
 * generic one. getFileNameFromUriWithXtFallback builds on getFileNameFromUri and calls
 * XtgXtcFileReader only in those generic cases.
 */
package com.calnolia.xtplushpaper.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

/**
 * 文件名工具类
 * 用于从URI中获取文件名，支持ContentResolver和fallback机制（路径解析）
 */
object FileNameUtils {

    /**
     * 从URI获取文件名，优先使用ContentResolver，失败时使用路径解析作为fallback
     * @param context Context
     * @param uri 文件URI
     * @return 文件名，如果无法获取则返回null
     */
    fun getFileNameFromUri(context: Context, uri: Uri): String? {
        // 首先尝试使用 ContentResolver
        try {
            // The scheme may be null; the nullable equals then returns false, and only the path
            // fallback runs.
            if (uri.scheme.equals(ContentResolver.SCHEME_CONTENT, ignoreCase = true)) {
                val cursor = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                cursor?.use {
                    if (it.moveToFirst()) {
                        val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (nameIndex >= 0) {
                            val name = it.getString(nameIndex)?.trim()
                            if (!name.isNullOrBlank()) {
                                return name
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure during the query is logged and then falls through to path parsing
            // instead of propagating.
            Logger.w("FileNameUtils", "从ContentResolver获取文件名失败，将使用fallback解析: ${e.message}")
        }

        // Fallback：从URI路径中提取文件名
        val lastSegment = uri.lastPathSegment
        // The last segment can still contain '/', e.g. "dir/a.bin" gives "a.bin"; the path is used
        // only when there is no segment, and a Uri with no path at all yields null.
        val fileName = lastSegment?.substringAfterLast('/')
            ?: uri.path?.substringAfterLast('/', "")
            ?: return null

        // 解码URL编码
        return Uri.decode(fileName).trim().takeIf { it.isNotBlank() }
    }

    /**
     * 仅在文件扩展名为通用类型（.bin或无扩展名）时进行XT格式检测
     * 如果文件已有明确的扩展名（如.png, .jpg等），则不进行检测
     */
    private val XT_EXTENSIONS = setOf("xtg", "xth", "xtc", "xtch", "xtcg")
    private val GENERIC_EXTENSIONS_FOR_XT_FALLBACK = setOf("bin", "")

    fun getFileNameFromUriWithXtFallback(context: Context, uri: Uri): String? {
        val fileName = getFileNameFromUri(context, uri) ?: return null
        // A name with no dot gives "", and the suffix is lowercased, so "scan.BIN" counts as
        // generic.
        val currentExt = fileName.substringAfterLast('.', "").lowercase()
        return when {
            currentExt in XT_EXTENSIONS -> fileName
            currentExt in GENERIC_EXTENSIONS_FOR_XT_FALLBACK -> {
                val detectedExt = XtgXtcFileReader.detectXtExtension(context, uri)
                if (detectedExt != null) {
                    // With no dot, the whole name is kept, so "scan" with a detected "xtg" becomes
                    // "scan.xtg", the same result as "scan.bin".
                    val nameWithoutExt = fileName.substringBeforeLast('.', fileName)
                    "$nameWithoutExt.$detectedExt"
                } else fileName
            }
            else -> fileName
        }
    }
}
