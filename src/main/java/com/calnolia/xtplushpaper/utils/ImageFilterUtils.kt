/*
 * Applies saturation, grayscale, contrast and brightness to a bitmap. It folds all four into one
 * ColorMatrix, then draws the source through that matrix onto a new ARGB_8888 bitmap. FilterParams
 * holds the four values, and hasChanges compares them exactly with the neutral defaults.
 */
package com.calnolia.xtplushpaper.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint

/**
 * 图片调整滤镜：灰度、对比度、亮度、饱和度（ColorMatrix）
 */
object ImageFilterUtils {

    /** 调整参数；默认值为不改变图片的中性值 */
    class FilterParams {
        var grayscale = 0f    // 0.0..1.0
        var contrast = 1f     // 0.5..2.0
        var brightness = 0f   // -100..100
        var saturation = 1f   // 0.0..2.0

        fun reset() {
            grayscale = 0f
            contrast = 1f
            brightness = 0f
            saturation = 1f
        }

        fun hasChanges(): Boolean = grayscale != 0f || contrast != 1f || brightness != 0f || saturation != 1f
    }

    /** 返回应用滤镜后的新位图，原图不变 */
    fun applyFilters(bitmap: Bitmap, grayscale: Float, contrast: Float, brightness: Float, saturation: Float): Bitmap {
        // The saturation matrix comes first. Grayscale then scales saturation again by 1 −
        // grayscale, so saturation 2 with grayscale 0.5 leaves a net factor of 1.
        val matrix = ColorMatrix().apply { setSaturation(saturation) }
        // 灰度：按比例去色
        matrix.postConcat(ColorMatrix().apply { setSaturation(1f - grayscale.coerceIn(0f, 1f)) })
        // 对比度以 128 为中心缩放，亮度为各通道的偏移
        val offset = 128f * (1f - contrast) + brightness
        matrix.postConcat(ColorMatrix(floatArrayOf(
            contrast, 0f, 0f, 0f, offset,
            0f, contrast, 0f, 0f, offset,
            0f, 0f, contrast, 0f, offset,
            0f, 0f, 0f, 1f, 0f
        )))
        // The result is always ARGB_8888 at the source's size, whatever config the source bitmap
        // has.
        val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG).apply { colorFilter = ColorMatrixColorFilter(matrix) }
        Canvas(result).drawBitmap(bitmap, 0f, 0f, paint)
        return result
    }
}
