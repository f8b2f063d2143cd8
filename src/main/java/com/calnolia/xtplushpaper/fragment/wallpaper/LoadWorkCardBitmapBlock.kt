/*
 * Decodes a work card image file into a bitmap and logs the error and returns null if decoding
 * throws.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.calnolia.xtplushpaper.utils.Logger
import java.io.File

internal class LoadWorkCardBitmapBlock(
    private val workCardFile: File
) {
    suspend operator fun invoke(): Bitmap? = try {
        // decodeFile also returns null, without throwing, when the data cannot be decoded.
        BitmapFactory.decodeFile(workCardFile.absolutePath)
    } catch (e: Exception) {
        Logger.e("WorkCardFragment", "加载图片失败", e)
        null
    }
}
