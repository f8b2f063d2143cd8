/*
 * Shows an already filtered bitmap in the preview image, and skips this once the fragment is
 * detached.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import android.graphics.Bitmap
import com.calnolia.xtplushpaper.utils.Logger

internal fun WallpaperGridFragment.applyFiltersToPreview(filtered: Bitmap) {
    if (!isAdded) return
    imgPreview.setImageBitmap(filtered)
    Logger.d("WallpaperGridFragment", "✅ 调整参数已应用到预览图")
}
