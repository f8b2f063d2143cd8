/*
 * Draws one horizontally centred line of red bold text that scrolls down the view and wraps back
 * to the top. While the view is attached, a main-thread runnable adds a fixed step to scrollOffset
 * every 16 ms and requests a redraw, and onDraw paints the text at that offset. Text size and step
 * are set lazily by initializeIfNeeded, which both the runnable and onDraw call. Attach starts the
 * loop (through a 100 ms polling runnable if not yet initialized), and detach stops it.
 */
package com.calnolia.xtplushpaper.scan

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger

/**
 * APP绑定码动画View
 * 每帧滚动一次，文字循环滚动显示
 */
class BindingCodeAnimationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    
    private val tag = "BindingCodeAnimationView"
    
    // 绘制相关
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFF0000.toInt() // 红色
        textAlign = Paint.Align.CENTER
        style = Paint.Style.FILL
        typeface = Typeface.DEFAULT_BOLD
    }
    
    private var animationSpeed: Float = 0f
    /**
     * Pixel offset of the text's top from the view's top; it runs from -lineHeight to height +
     * lineHeight and is not reset on detach, so scrolling resumes where it stopped.
     */
    private var scrollOffset = 0f
    private var isAnimating = false
    /**
     * Stays false until text size and speed are set; both runnables and onDraw check it before
     * doing any work.
     */
    private var isInitialized = false
    
    init {
        // 确保View不会拦截触摸事件
        isClickable = false
        isFocusable = false
    }
    
    // 动画线程
    private val handler = Handler(Looper.getMainLooper())
    private val animationRunnable = object : Runnable {
        override fun run() {
            // This is checked on every run, so a callback already taken off the queue still ends
            // the loop after a detach.
            if (isAnimating) {
                // 确保已初始化
                if (!isInitialized) {
                    initializeIfNeeded()
                }
                
                // 如果已初始化，更新滚动偏移量
                if (isInitialized) {
                    // 每次动画更新都滚动一次
                    scrollOffset += animationSpeed
                    
                    // 当滚动超过一定距离时，重置
                    val lineHeight = textPaint.descent() - textPaint.ascent()
                    // Once the text has fully left the bottom edge, it restarts one line above the
                    // top. For example, with height 300 and lineHeight 40, the reset happens past
                    // 340 and the offset goes back to -40.
                    if (scrollOffset > height + lineHeight) {
                        scrollOffset = -lineHeight
                    }
                    
                    // 重绘View
                    invalidate()
                }
                
                // 继续动画（约60 FPS）
                handler.postDelayed(this, 16)
            }
        }
    }
    
    // 延迟检查是否已初始化，未初始化则继续等待
    private val initCheckRunnable = object : Runnable {
        override fun run() {
            if (!isAnimating) return
            if (isInitialized) {
                handler.post(animationRunnable)
            } else {
                // Polls every 100 ms. Initialization can also happen in onDraw, so this may hand
                // over to animationRunnable before it runs initializeIfNeeded itself.
                handler.postDelayed(this, 100)
            }
        }
    }
    
    private fun dpToPx(dp: Float): Float {
        // Example: 4 dp at density 2.75 gives 11 px.
        return dp * context.resources.displayMetrics.density
    }
    
    private fun initializeIfNeeded() {
        if (isInitialized) return
        
        try {
            // 从资源中读取文字大小
            val textSize = resources.getDimension(R.dimen.scan_binding_text_size)
            textPaint.textSize = textSize
            
            // 滚动速度是dp值，需要转换为px
            val speedDp = 4f
            animationSpeed = dpToPx(speedDp)
            
            // This is set only after both values are written. If an exception occurs, the flag
            // stays false and the next frame or draw tries again.
            isInitialized = true
            Logger.d(tag, "✅ BindingCodeAnimationView 初始化完成")
        } catch (e: Exception) {
            Logger.e(tag, "初始化失败", e)
        }
    }
    
    /**
     * 获取APP绑定码文字（从资源文件获取）
     */
    private fun getBindingCodeText(): String {
        return try {
            // The caught exception covers a missing resource. The hard-coded text is used in that
            // case.
            context.getString(R.string.scan_app_binding_code)
        } catch (e: Exception) {
            Logger.e(tag, "获取绑定码文字失败", e)
            "APP绑定码"
        }
    }
    
    /**
     * 获取扫描中文案（完整文案，从资源文件获取）
     * 失败时使用：----扫描设备中APP绑定码---
     */
    private fun getFullText(): String {
        val bindingCodeText = getBindingCodeText()
        return try {
            // The pattern's format argument receives the binding-code text, so a failure there
            // still keeps the localized binding-code part.
            context.getString(R.string.scan_scanning_device_pattern, bindingCodeText)
        } catch (e: Exception) {
            Logger.e(tag, "获取扫描中文案失败", e)
            "----扫描设备中${bindingCodeText}---"
        }
    }
    
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        
        // 确保已初始化
        if (!isInitialized) {
            initializeIfNeeded()
        }
        
        // 如果还未初始化或宽度为0，直接返回
        if (!isInitialized || width == 0 || height == 0) return
        
        // 获取完整文案
        val fullText = getFullText()
        val centerX = width / 2f
        val lineHeight = textPaint.descent() - textPaint.ascent()
        
        // 应用滚动偏移
        val drawY = scrollOffset + lineHeight / 2 - textPaint.descent()
        
        // 设置阴影效果（模拟发光）
        val shadowRadius = dpToPx(10f)
        val shadowDy = dpToPx(2f)
        // The shadow is set again on every draw, using the same radius and offset each time.
        textPaint.setShadowLayer(shadowRadius, 0f, shadowDy, 0xFF000000.toInt()) // 黑色阴影
        
        // 绘制文字（水平居中）
        canvas.drawText(fullText, centerX, drawY, textPaint)
        
        // 绘制上一个（实现循环效果）
        if (scrollOffset > lineHeight) {
            // This copy sits one wrap cycle (height + 2 * lineHeight) above and is drawn only while
            // still partly visible.
            val previousDrawY = drawY - height - 2 * lineHeight
            if (previousDrawY > -lineHeight) {
                canvas.drawText(fullText, centerX, previousDrawY, textPaint)
            }
        }
        
        // 绘制下一个（实现循环效果）
        if (scrollOffset < lineHeight) {
            val nextDrawY = drawY + height + 2 * lineHeight
            // The wrapped copy below is drawn only while its baseline stays above height +
            // lineHeight.
            if (nextDrawY < height + lineHeight) {
                canvas.drawText(fullText, centerX, nextDrawY, textPaint)
            }
        }
    }
    
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Logger.d(tag, "onAttachedToWindow: 开始动画")
        isAnimating = true
        // Posting here while isAnimating is already true and the loop is running would queue a
        // second chain of frames.
        if (isInitialized) {
            handler.post(animationRunnable)
        } else {
            // 延迟后再检查是否已初始化
            handler.postDelayed(initCheckRunnable, 100)
        }
    }
    
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Logger.d(tag, "onDetachedFromWindow: 停止动画")
        isAnimating = false
        handler.removeCallbacks(animationRunnable)
        handler.removeCallbacks(initCheckRunnable)
    }
}
