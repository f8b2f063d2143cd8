package com.calnolia.xtplushpaper.utils

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

/**
 * 生成书籍封面背景：按书名取一个固定色相，画上浅下深的渐变，同名书每次颜色相同。
 */
object BookCoverGenerator {

    fun generateCoverBackground(bookName: String): Drawable {
        val hue = ((bookName.hashCode() and Int.MAX_VALUE) % 360).toFloat()
        val top = Color.HSVToColor(floatArrayOf(hue, 0.35f, 0.85f))
        val bottom = Color.HSVToColor(floatArrayOf(hue, 0.45f, 0.6f))
        return GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(top, bottom))
    }
}
