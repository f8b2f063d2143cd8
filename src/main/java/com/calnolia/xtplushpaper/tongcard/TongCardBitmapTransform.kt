package com.calnolia.xtplushpaper.tongcard

import android.graphics.Bitmap
import android.graphics.Matrix

/**
 * 曈卡位图变换工具：镜像、旋转 180° 与四色屏抖动预览。
 * Every function returns a new bitmap and leaves its input untouched, so callers can replay
 * transforms from the original.
 */
object TongCardBitmapTransform {

    /** 水平镜像（左右翻转） */
    fun horizontalMirror(bitmap: Bitmap): Bitmap = transformed(bitmap, Matrix().apply { setScale(-1f, 1f) })

    /** 垂直镜像（上下翻转） */
    fun verticalMirror(bitmap: Bitmap): Bitmap = transformed(bitmap, Matrix().apply { setScale(1f, -1f) })

    /** 旋转 180°（等于水平加垂直镜像） */
    fun reverseBitmap(bitmap: Bitmap): Bitmap = transformed(bitmap, Matrix().apply { setRotate(180f) })

    /**
     * 四色屏（黑/白/红/黄，deviceType 3 的调色板）误差扩散抖动预览，尺寸不变。
     * Throws when the conversion fails, so the caller never caches its own source bitmap.
     */
    fun bitmapFullfillScreen4ColorDevice(bitmap: Bitmap): Bitmap =
        TongCardImageProcessor.floydSteinbergToBitmap(bitmap, 3, isLvl = false)
            ?: throw IllegalStateException("4-colour conversion failed")

    private fun transformed(bitmap: Bitmap, matrix: Matrix): Bitmap =
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}
