/*
 * Maps a file path to an OkHttp MediaType by its lower-cased extension, using Android's
 * MimeTypeMap and falling back to application/octet-stream.
 */
package com.calnolia.xtplushpaper.utils

import android.webkit.MimeTypeMap
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull

/**
 * 文件类型工具：按扩展名得到上传用的 MIME 类型
 */
object FileTypeUtils {

    /**
     * 未知扩展名（如阅读器专用格式 xtc/xtg/xth）按 application/octet-stream 处理
     */
    fun getFileMimeType(path: String): MediaType? {
        // The text after the last '/' is taken first, so a dot in a folder name is ignored. For
        // example, "/a.b/readme" gives "", and "/x/Book.XTC" gives "xtc".
        val ext = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
        return mimeType.toMediaTypeOrNull()
    }
}
