/*
 * Shows an already filtered bitmap in the preview view matching selectedOrientation. Any value but
 * "portrait" goes to the landscape view, and nothing happens when the fragment is detached.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import android.graphics.Bitmap
import com.calnolia.xtplushpaper.utils.Logger

@Suppress("FunctionName")
internal suspend fun WallpaperEditFragment.applyFiltersToPreviewWork(filteredBitmap: Bitmap) {
    if (!isAdded) return
    val isPortrait = selectedOrientation == "portrait"
    if (isPortrait) imgPreviewPortrait.setImageBitmap(filteredBitmap) else imgPreviewLandscape.setImageBitmap(filteredBitmap)
    Logger.d("WallpaperEditFragment", "✅ 调整参数已应用到预览图")
}
