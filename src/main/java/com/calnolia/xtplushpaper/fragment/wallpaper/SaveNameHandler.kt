/*
 * Callback for the save naming step: a null or empty name falls back to the default base name, and
 * then the held bitmap is saved to the gallery.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import android.graphics.Bitmap

/**
 * 保存图名称处理器
 */
class SaveNameHandler(
    private val defaultBaseName: String,
    private val fragment: TextToImageFragment,
    private val bitmap: Bitmap
) : (String?) -> Unit {
    override fun invoke(fileName: String?) {
        val baseName = if (fileName.isNullOrEmpty()) defaultBaseName else fileName
        fragment.proceedWithSaveToGallery(bitmap, baseName)
    }
}
