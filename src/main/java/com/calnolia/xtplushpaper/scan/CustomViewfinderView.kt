/*
 * Shows the barcode library's viewfinder unchanged and adds only debug logs when the view is
 * attached to or detached from a window.
 */
package com.calnolia.xtplushpaper.scan

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import com.journeyapps.barcodescanner.ViewfinderView
import com.calnolia.xtplushpaper.utils.Logger

/**
 * 自定义取景框视图，记录附加和分离窗口的日志
 */
class CustomViewfinderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewfinderView(context, attrs) {
    
    private val tag = "CustomViewfinderView"
    
    override fun onDraw(canvas: Canvas) {
        // Only calls the parent, so all drawing comes from the library's ViewfinderView.
        super.onDraw(canvas)
    }
    
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Logger.d(tag, "onAttachedToWindow")
    }
    
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Logger.d(tag, "onDetachedFromWindow")
    }
}
