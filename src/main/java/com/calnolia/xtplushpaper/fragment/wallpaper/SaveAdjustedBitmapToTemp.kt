/*
 * Saves the adjusted bitmap to a temporary file. It first rotates the bitmap 90 degrees when the
 * landscape radio button is checked; portrait images are saved unchanged.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import android.graphics.Bitmap
import android.net.Uri

/**
 * 将调整后的图片保存到临时文件
 */
internal fun TextToImageFragment.saveAdjustedBitmapToTemp(adjustedBitmap: Bitmap, fileName: String): Uri {
    val isLandscape = radioLandscape.isChecked

    val processedBitmap = if (isLandscape) {
        rotateBitmap(adjustedBitmap, 90f)
    } else {
        adjustedBitmap
    }

    return saveBitmapToTemp(processedBitmap, fileName)
}
