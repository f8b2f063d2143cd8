/*
 * Builds the algorithm preview from a source bitmap. algorithmPreviewUpdate scales the bitmap down
 * and runs floydSteinbergToBitmap. It then passes the result to applyAlgorithmPreviewResult on the
 * main thread. That function caches the result in colorLevelImage or shakeImage, depending on
 * needLvl, and shows the cached bitmap that matches the current dither mode.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper.tongcard

import android.graphics.Bitmap
import android.view.View
import com.calnolia.xtplushpaper.tongcard.DitherMode
import com.calnolia.xtplushpaper.tongcard.TongCardImageProcessor
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 应用最终预览结果并更新界面。
 * 由 [updateAlgorithmPreview] 调用。
 */
internal fun TongCardEditFragment.applyAlgorithmPreviewResult(result: Bitmap?, needLvl: Boolean) {
    progressAlgorithmPreview?.visibility = View.GONE

    if (result != null) {
        if (needLvl) {
            // The bitmap being replaced is recycled, so nothing else may draw it after this point.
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
        // If the cache for the current mode is still empty, for example because this result was
        // computed for the other mode, another preview update is started.
        if (displayBitmap == null) updateAlgorithmPreview()
    }
}

suspend fun TongCardEditFragment.algorithmPreviewUpdate(srcBitmap: Bitmap, tongCardEditFragment: TongCardEditFragment, needLvl: Boolean, deviceType: Int, binarizeThreshold: Int) {
    try {
        val sourceBitmap = srcBitmap

        val srcW = sourceBitmap.width
        val srcH = sourceBitmap.height
        val tempBitmap: Bitmap = if (srcW > algorithmPreviewMaxSize || srcH > algorithmPreviewMaxSize) {
            // The scale keeps the aspect ratio and fits the longer side to
            // algorithmPreviewMaxSize. For example, with a limit of 1000, a 4000x2000 source gives
            // a scale of 0.25 and a 1000x500 bitmap. coerceAtLeast(1) stops a very thin image from
            // scaling to zero width or height.
            val scale = algorithmPreviewMaxSize.toFloat() / maxOf(srcW, srcH)
            val scaledW = (srcW * scale).toInt().coerceAtLeast(1)
            val scaledH = (srcH * scale).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(sourceBitmap, scaledW, scaledH, true)
        } else {
            sourceBitmap
        }

        val previewBitmap = if(needLvl == true)
            TongCardImageProcessor.floydSteinbergToBitmap(tempBitmap, deviceType, true, binarizeThreshold)
        else
            TongCardImageProcessor.floydSteinbergToBitmap(tempBitmap, deviceType, false, binarizeThreshold)


        // Only the scaled copy is recycled here, and the caller's source bitmap is left as is.
        if (tempBitmap != sourceBitmap) {
            tempBitmap.recycle()
        }

        // The result is applied on the main thread because applyAlgorithmPreviewResult updates
        // views.
        withContext(Dispatchers.Main) {
            tongCardEditFragment.applyAlgorithmPreviewResult(previewBitmap, needLvl)
        }
    } catch (e: Exception) {
        Logger.e("TongCardEditFragment", "计算算法预览失败", e)
        // A null result only hides the progress indicator and keeps both cached bitmaps.
        withContext(Dispatchers.Main) {
            tongCardEditFragment.applyAlgorithmPreviewResult(null, needLvl)
        }
    }
}
