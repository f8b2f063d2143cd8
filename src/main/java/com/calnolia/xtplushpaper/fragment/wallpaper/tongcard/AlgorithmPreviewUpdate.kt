package com.calnolia.xtplushpaper.fragment.wallpaper.tongcard

import android.graphics.Bitmap
import android.view.View
import com.calnolia.xtplushpaper.tongcard.DitherMode

/**
 * 应用最终预览结果并更新界面。
 * 由 [updateAlgorithmPreview] 调用。
 */
internal fun TongCardEditFragment.applyAlgorithmPreviewResult(result: Bitmap?, needLvl: Boolean) {
    progressAlgorithmPreview?.visibility = View.GONE

    if (result != null) {
        if (needLvl) {
            // The previous bitmap is recycled before being replaced, so nothing else may still
            // draw it.
            colorLevelImage?.recycle()
            colorLevelImage = result
        } else {
            shakeImage?.recycle()
            shakeImage = result
        }
        val displayBitmap =
            when (currentState.algorithmConfig.ditherMode) {
                DitherMode.LEVEL -> colorLevelImage
                else -> shakeImage
            }
        ivAlgorithmPreview?.setImageBitmap(displayBitmap)
        // The result may belong to the other mode; if the current mode's bitmap is still missing,
        // another preview is requested.
        if (displayBitmap == null) updateAlgorithmPreview()
    }
}
