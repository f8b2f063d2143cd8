/*
 * Copies an image the app can read by Uri into the shared Pictures collection through MediaStore.
 * It inserts an empty entry first, streams the bytes into it, and deletes the entry again if the
 * copy did not happen. The caller therefore gets either a filled entry or null.
 */
package com.calnolia.xtplushpaper.utils

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

/**
 * 把已有图片复制进系统相册（Pictures）
 */
object PhotoSaveUtil {

    /**
     * @return 相册中新条目的 Uri；源图读不出或相册写入失败时返回 null
     */
    fun saveUriToGallery(context: Context, uri: Uri, displayName: String): Uri? {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            // Uses the MIME type the resolver reports for the source, and falls back to image/jpeg
            // when it reports none.
            put(MediaStore.Images.Media.MIME_TYPE, resolver.getType(uri) ?: "image/jpeg")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // RELATIVE_PATH exists only from Android Q; earlier versions get no folder hint.
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
        }
        val target = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
        val copied = try {
            // The result is true only when both streams opened. A null from either open call makes
            // the expression false without throwing, and an exception from any step is logged and
            // also gives false.
            resolver.openInputStream(uri)?.use { input ->
                resolver.openOutputStream(target)?.use { output -> input.copyTo(output) }
            } != null
        } catch (e: Exception) {
            Logger.e("PhotoSaveUtil", "复制图片到相册失败", e)
            false
        }
        if (!copied) {
            // 不留下空的相册条目
            resolver.delete(target, null, null)
            return null
        }
        return target
    }
}
