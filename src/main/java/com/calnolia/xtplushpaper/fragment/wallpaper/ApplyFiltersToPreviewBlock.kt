/*
 * Shows an already filtered bitmap in one of two preview views, picked by the selected template:
 * the classic template uses the first preview and every other template uses the second.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import android.graphics.Bitmap
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger

internal class ApplyFiltersToPreviewBlock(
    private val fragment: WorkCardFragment,
    private val filtered: Bitmap
) {
    suspend operator fun invoke() {
        // Does nothing once the fragment is no longer added.
        if (!fragment.isAdded) return
        when (fragment.selectedTemplateId) {
            R.drawable.work_card_template_classic_0_320_480_480 -> fragment.imgPreview1.setImageBitmap(filtered)
            else -> fragment.imgPreview2.setImageBitmap(filtered)
        }
        Logger.d("WorkCardFragment", "✅ FS滤镜已应用到预览图")
    }
}
