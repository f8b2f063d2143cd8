/*
 * Wraps another Drawable and paints it as a bitmap stretched to this drawable's bounds. When no
 * usable bitmap exists, it draws the source directly instead. The bitmap is obtained once at
 * construction and kept in cachedSourceBitmap, and draw prefers it. Alpha, color filter and bounds
 * are pushed to both the paint and the source, so either drawing path gets the same state.
 */
package com.calnolia.xtplushpaper.drawable

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

/**
 * 扩展的item背景Drawable
 */
class ExtendedItemBackgroundDrawable(private val sourceDrawable: Drawable) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * For a BitmapDrawable source this holds the source's own bitmap object rather than a copy;
     * otherwise it holds a rendered copy, or null when conversion threw.
     */
    private var cachedSourceBitmap: Bitmap? = null

    /**
     * With the source's callback cleared, invalidations raised by the source reach no view; this
     * drawable invalidates itself on alpha and filter changes instead.
     */
    init {
        // 设置源Drawable的callback为null
        sourceDrawable.callback = null

        // 尝试获取源Drawable的Bitmap
        cachedSourceBitmap = getSourceBitmap()
    }

    private fun getSourceBitmap(): Bitmap? {
        return try {
            when (sourceDrawable) {
                is BitmapDrawable -> {
                    val bitmap = sourceDrawable.bitmap
                    if (bitmap?.isRecycled == false) bitmap else drawableToBitmap(sourceDrawable)
                }
                else -> {
                    // 创建bitmap版本
                    drawableToBitmap(sourceDrawable)
                }
            }
        } catch (e: Exception) {
            null
        }
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        val w = b.width()
        val h = b.height()

        if (w <= 0 || h <= 0) return

        // 优先使用缓存的bitmap进行绘制
        val bitmapToDraw = cachedSourceBitmap ?: getSourceBitmap()

        // When the cache is null, getSourceBitmap runs again on every draw and its result is not
        // stored.
        if (bitmapToDraw != null && !bitmapToDraw.isRecycled) {
            // 直接绘制bitmap
            val rect = Rect(b)
            // A null source rect takes the whole bitmap, so it is scaled to fill the bounds
            // whatever its aspect ratio.
            canvas.drawBitmap(bitmapToDraw, null, rect, paint)
        } else {
            // 备用方案：直接绘制源Drawable
            sourceDrawable.bounds = b
            sourceDrawable.draw(canvas)
        }
    }


    private fun drawableToBitmap(drawable: Drawable): Bitmap? {
        return try {
            // A zero or negative intrinsic size, such as -1 for a plain color, falls back to 200.
            // A drawable reporting -1 by 50 therefore renders into a 200 by 50 bitmap before being
            // stretched.
            val width = drawable.intrinsicWidth.takeIf { it > 0 } ?: 200
            val height = drawable.intrinsicHeight.takeIf { it > 0 } ?: 200

            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            drawable.setBounds(0, 0, width, height)
            drawable.draw(canvas)

            bitmap
        } catch (e: Exception) {
            null
        }
    }

    override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        super.setBounds(left, top, right, bottom)
        sourceDrawable.setBounds(left, top, right, bottom)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        sourceDrawable.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        sourceDrawable.colorFilter = colorFilter
        invalidateSelf()
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun getIntrinsicWidth(): Int = sourceDrawable.intrinsicWidth

    override fun getIntrinsicHeight(): Int = sourceDrawable.intrinsicHeight
}
