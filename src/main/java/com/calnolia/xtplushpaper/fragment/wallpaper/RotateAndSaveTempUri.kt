/*
 * Reads an image from a content URI, rotates it 90 degrees and saves it to a temporary file,
 * returning that file's URI.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import android.graphics.BitmapFactory
import android.net.Uri
import com.calnolia.xtplushpaper.utils.Logger
import java.io.InputStream

/**
 * 旋转并保存图片 URI
 */
internal fun TextToImageFragment.rotateAndSaveTempUri(uri: Uri, fileName: String): Uri? {
    val ctx = safeContext()
    if (ctx == null) {
        Logger.w("TextToImageFragment", "Context不可用，无法读取图片")
        return null
    }

    val inputStream: InputStream? = ctx.contentResolver.openInputStream(uri)
    val originalBitmap = try {
        BitmapFactory.decodeStream(inputStream)
    } finally {
        inputStream?.close()
    }

    if (originalBitmap == null) {
        return null
    }

    val adjustedBitmap = rotateBitmap(originalBitmap, 90f)
    return saveRotatedBitmapToTemp(adjustedBitmap, fileName)
}
