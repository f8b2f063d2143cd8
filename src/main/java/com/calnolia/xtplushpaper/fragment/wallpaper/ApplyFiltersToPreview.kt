/*
 * Puts an already filtered bitmap into the preview view, and does nothing once the fragment is
 * detached.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import android.graphics.Bitmap
import com.calnolia.xtplushpaper.utils.Logger

internal fun TextToImageFragment.applyFiltersToPreview(filtered: Bitmap) {
    if (!isAdded) return
    ivPreview.setImageBitmap(filtered)
    Logger.d("TextToImageFragment", "✅ 调整参数已应用到预览图")
}
