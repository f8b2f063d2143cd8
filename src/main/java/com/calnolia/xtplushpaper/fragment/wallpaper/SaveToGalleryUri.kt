/*
 * Saves a bitmap to the gallery by delegating to saveBitmapToGallery and returns its nullable URI
 * unchanged.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import android.graphics.Bitmap
import android.net.Uri

/**
 * 保存到相册
 */
internal fun TextToImageFragment.saveToGalleryUri(bitmap: Bitmap, fileName: String): Uri? {
    return saveBitmapToGallery(bitmap, fileName)
}
