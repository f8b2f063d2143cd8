/*
 * An image view draws a work-card template image scaled with FIT_CENTER, then paints over it
 * either a marker showing where the photo belongs or the photo itself. The setters store the
 * template config and photo, then invalidate. onDraw maps the config's photo rectangle from a
 * square design canvas into view pixels with calculateShadowRect. It then passes that rectangle to
 * drawPhoto when a photo is set, or to drawShadowIndicator otherwise. Nothing is painted over the
 * image until both a config and a drawable are present.
 */
package com.calnolia.xtplushpaper.workcard

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView

import com.calnolia.xtplushpaper.config.DeviceDisplayConfig
import com.calnolia.xtplushpaper.utils.Logger

/**
 * 工作证模板预览视图
 * 用于在预览界面显示照片区域指示和实际照片
 */
class WorkCardTemplatePreviewView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * When null, onDraw returns right after the base image is drawn.
     */
    private var templateConfig: WorkCardTemplateConfig? = null
    /**
     * A non-null bitmap replaces the red indicator box in onDraw.
     */
    private var photoBitmap: Bitmap? = null
    
    // 画笔 - 照片区域指示
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x80000000.toInt()  // 半透明黑色
        style = Paint.Style.FILL
    }
    
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFF0000.toInt()  // 红色边框
        style = Paint.Style.STROKE
        // Android centres a stroke on the rectangle edge, so half of this 6px width falls outside
        // the photo area.
        strokeWidth = 6f
    }
    
    // 画笔 - 十字线
    private val crossPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()  // 白色十字线
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }

    init {
        // 设置ScaleType为FIT_CENTER以保持图片宽高比
        scaleType = ImageView.ScaleType.FIT_CENTER
    }

    companion object {
        private const val TAG = "WorkCardTemplatePreviewView"
    }

    /**
     * 设置模板配置
     */
    fun setTemplateConfig(config: WorkCardTemplateConfig?) {
        this.templateConfig = config
        if (config != null) {
            Logger.d(TAG, "设置模板配置: ${config.displayName}, 照片区域: (${config.photoX}, ${config.photoY}, ${config.photoWidth}, ${config.photoHeight})")
        } else {
            Logger.d(TAG, "清除模板配置")
        }
        // Invalidating only schedules onDraw, because the view's size does not depend on the
        // config.
        invalidate()
    }

    /**
     * 设置照片Bitmap
     */
    fun setPhotoBitmap(bitmap: Bitmap?) {
        this.photoBitmap = bitmap
        Logger.d(TAG, "设置照片Bitmap: ${bitmap?.let { "${it.width}x${it.height}" } ?: "null"}")
        // Setting null brings back the indicator on the next draw.
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        
        val config = templateConfig ?: return
        // Without an image there is nothing to overlay, so neither the indicator nor the photo is
        // shown on an empty view.
        val drawable = drawable ?: return
        
        // 计算照片区域在View中的实际位置
        val photoRect = calculateShadowRect(drawable, config) ?: return
        
        if (photoBitmap != null) {
            // 绘制照片
            drawPhoto(canvas, photoRect, photoBitmap!!, config)
        } else {
            // 绘制指示框和十字线
            drawShadowIndicator(canvas, photoRect)
        }
    }
    
    /**
     * 计算照片区域在View中的实际位置
     * @return [left, top, right, bottom] 或 null
     */
    private fun calculateShadowRect(drawable: Drawable, config: WorkCardTemplateConfig): FloatArray? {
        val viewWidth = width.toFloat()
        val viewHeight = height.toFloat()
        
        // Before layout the width and height are 0, which would make the scale 0 and collapse the
        // rectangle.
        if (viewWidth == 0f || viewHeight == 0f) {
            Logger.w(TAG, "View尺寸为0，无法计算阴影位置")
            return null
        }
        
        // 获取默认设备配置（用于设计稿基准尺寸）
        val defaultProfile = DeviceDisplayConfig.getDefaultProfile()
        
        // 设计稿基准尺寸（宽高都使用宽度，因为设计稿是正方形）
        val designWidth = defaultProfile.width.toFloat()
        // The profile width fills both dimensions, so the design canvas is always square whatever
        // the profile's height.
        val designHeight = defaultProfile.width.toFloat()
        
        // 计算设计稿在View中的缩放比例
        // 使用"适应容器"策略：保持宽高比，确保整个设计稿可见
        val scaleX = viewWidth / designWidth
        val scaleY = viewHeight / designHeight
        // For example, with a 720×1000 view and a width of 480, scaleX is 1.5 and scaleY is about
        // 2.08. The scale is then 1.5, so the design shows as 720×720.
        val scale = minOf(scaleX, scaleY)  // 取最小值，确保不超出边界
        
        // 计算缩放后的设计稿尺寸（在View中的实际显示尺寸）
        val scaledDesignWidth = designWidth * scale
        val scaledDesignHeight = designHeight * scale
        
        // 计算设计稿在View中的居中偏移
        val offsetX = (viewWidth - scaledDesignWidth) / 2f
        // Using the smaller scale keeps both offsets zero or positive. In the 720×1000 example,
        // offsetX is 0 and offsetY is 140.
        val offsetY = (viewHeight - scaledDesignHeight) / 2f
        
        // Modern 模板特殊 Y 轴偏移修正（只修改Y轴）
        val yOffset = if (config.templateName == "modern") {
            -45  // 固定反向偏移45px，X轴不变
        } else {
            0  // 其他模板不偏移
        }
        
        // 将设计稿坐标系的照片区域（原始点位，含 Y 轴偏移）按设计稿比例缩放
        val left = offsetX + (config.photoX * scale)
        // The shift is added in design units before scaling. For "modern" at scale 1.5, the
        // rectangle moves up by 67.5 view pixels.
        val top = offsetY + ((config.photoY + yOffset) * scale)
        val right = left + (config.photoWidth * scale)
        // Size is scaled by the same factor as position. No clamping is done, so the rectangle can
        // extend past the view or the drawn image.
        val bottom = top + (config.photoHeight * scale)
        
        // 详细日志
        Logger.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
        Logger.d(TAG, "📐 计算阴影区域坐标（新逻辑：固定480×480设计稿）")
        Logger.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
        Logger.d(TAG, "1️⃣ 控件实际尺寸: $viewWidth × $viewHeight")
        Logger.d(TAG, "2️⃣ 设计画布尺寸: $designWidth × $designHeight (固定)")
        Logger.d(TAG, "3️⃣ 缩放比例: $scale (min($viewWidth/$designWidth, $viewHeight/$designHeight))")
        Logger.d(TAG, "4️⃣ 设计稿显示尺寸: $scaledDesignWidth × $scaledDesignHeight")
        Logger.d(TAG, "5️⃣ 居中偏移: offsetX=$offsetX, offsetY=$offsetY")
        Logger.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
        Logger.d(TAG, "📍 原始点位配置:")
        Logger.d(TAG, "   模板名称: ${config.templateName}")
        Logger.d(TAG, "   photoX=${config.photoX}, photoY=${config.photoY}")
        Logger.d(TAG, "   photoWidth=${config.photoWidth}, photoHeight=${config.photoHeight}")
        Logger.d(TAG, "   Y轴偏移: $yOffset (Modern模板专用)")
        Logger.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
        Logger.d(TAG, "🎯 映射后的控件坐标:")
        Logger.d(TAG, "   left=$left, top=$top")
        Logger.d(TAG, "   right=$right, bottom=$bottom")
        Logger.d(TAG, "   width=${right - left}, height=${bottom - top}")
        Logger.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
        
        // Both drawing methods index this array in the order left, top, right, bottom.
        return floatArrayOf(left, top, right, bottom)
    }
    
    /**
     * 绘制照片区域指示框和十字线
     */
    private fun drawShadowIndicator(canvas: Canvas, rect: FloatArray) {
        val left = rect[0]
        val top = rect[1]
        val right = rect[2]
        val bottom = rect[3]
        
        // 绘制半透明遮罩
        canvas.drawRect(left, top, right, bottom, fillPaint)
        
        // 绘制红色边框
        canvas.drawRect(left, top, right, bottom, strokePaint)
        
        // 绘制十字线
        val centerX = (left + right) / 2
        val centerY = (top + bottom) / 2
        
        // 垂直线
        canvas.drawLine(centerX, top, centerX, bottom, crossPaint)
        
        // 水平线
        canvas.drawLine(left, centerY, right, centerY, crossPaint)
    }
    
    /**
     * 绘制实际照片（等比例缩放后居中放入照片区域，不变形）
     */
    private fun drawPhoto(canvas: Canvas, rect: FloatArray, photo: Bitmap, config: WorkCardTemplateConfig) {
        val left = rect[0]
        val top = rect[1]
        val right = rect[2]
        val bottom = rect[3]
        
        val viewW = right - left
        val viewH = bottom - top
        val photoW = photo.width.toFloat()
        val photoH = photo.height.toFloat()
        
        // 计算等比例缩放（完整显示照片）
        val photoRatio = photoW / photoH
        val viewRatio = viewW / viewH
        
        // 缩放后的尺寸与居中偏移
        var drawW = viewW
        var drawH = viewH
        var offsetX = 0f
        var offsetY = 0f
        
        // For example, a 400×300 photo (ratio 1.33) in a 150×200 area (ratio 0.75) counts as
        // wider. It gets drawH = 112.5 and offsetY = 43.75, so the whole photo fits with bands
        // above and below.
        if (photoRatio > viewRatio) {
            // 照片更宽，按宽度缩放，上下留白
            drawH = viewW / photoRatio
            offsetY = (viewH - drawH) / 2f
        } else {
            // 照片更高，按高度缩放，左右留白
            drawW = viewH * photoRatio
            // With equal ratios this branch runs with offsetX 0, so the photo fills the area
            // exactly.
            offsetX = (viewW - drawW) / 2f
        }
        
        // 绘制位置（考虑居中偏移）
        val drawLeft = left + offsetX
        val drawTop = top + offsetY
        val drawRight = drawLeft + drawW
        val drawBottom = drawTop + drawH
        
        // 抗锯齿并启用位图过滤
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        
        // 绘制照片
        canvas.drawBitmap(photo, null, RectF(drawLeft, drawTop, drawRight, drawBottom), paint)
        
        Logger.d(TAG, "✅ 绘制照片: 原始(${photo.width}x${photo.height}), 缩放后(${drawW.toInt()}x${drawH.toInt()}), 偏移(${offsetX.toInt()}, ${offsetY.toInt()})")
    }
}
