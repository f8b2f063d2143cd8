/*
 * Draws a green button with a white triangle over each decoded barcode on a camera preview and
 * reports which one the user taps. updateQRCodes stores the preview and view sizes in fields, then
 * averages each result's non-null points and converts them to view coordinates through
 * previewToViewCoordinates, which reads those fields. It rebuilds the qrCodes list and calls
 * invalidate. onDraw then renders that list, and onTouchEvent hit-tests ACTION_DOWN against the
 * same stored centers before calling the single listener. setSelectedIndex only enlarges and
 * recolors one button, and clearQRCodes empties the list and drops the selection.
 */
package com.calnolia.xtplushpaper.scan

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.journeyapps.barcodescanner.BarcodeResult
import com.calnolia.xtplushpaper.utils.Logger

/**
 * 二维码选择视图
 *
 * 功能：
 * - 在相机预览上方显示所有识别到的二维码
 * - 每个二维码中心显示绿色圆形按钮
 * - 点击按钮后回调选中的二维码
 */
class QRCodeSelectorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Log tag passed to every Logger call in this view.
     */
    private val tag = "QRCodeSelectorView"

    /**
     * 数据类：二维码信息
     */
    data class QRCodeInfo(
        val result: BarcodeResult,
        val centerX: Float,  // 中心X（View坐标）
        val centerY: Float,  // 中心Y（View坐标）
        val arrowX: Float,   // View中箭头位置X
        val arrowY: Float,   // View中箭头位置Y
        val cornerPoints: List<Pair<Float, Float>>  // 二维码四角坐标（View坐标）
    )

    /**
     * Rebuilt in full by each updateQRCodes call, in input order; skipped results leave gaps, so
     * an index here need not equal the result's position in the input list.
     */
    private val qrCodes = mutableListOf<QRCodeInfo>()
    /**
     * updateQRCodes leaves this unchanged, and only clearQRCodes resets it to -1, which matches no
     * index in onDraw.
     */
    private var selectedIndex = -1  // 未选中任何二维码
    /**
     * These four sizes are read by previewToViewCoordinates, and any value of zero or less
     * disables conversion there.
     */
    private var previewWidth = 0    // 预览宽度（用于坐标转换）
    private var previewHeight = 0   // 预览高度
    private var viewWidth = 0       // View宽度
    private var viewHeight = 0      // View高度
    private var framingRect: Rect? = null  // 扫描框区域

    // 绘制画笔 - 绿色圆形按钮
    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FF34C759")  // iOS绿色
        style = Paint.Style.FILL
    }

    /**
     * White 2dp outline drawn over every button, selected or not.
     */
    private val circleStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = dpToPx(2f)
    }

    // 按钮大小（dp）
    private val circleRadius = dpToPx(32f)   // 绿色圆形按钮半径
    /**
     * Larger than circleRadius so taps just outside the drawn circle still hit; at density 2 that
     * is 100px against 64px.
     */
    private val touchRadius = dpToPx(50f)    // 触摸区域半径（更大更容易点击）
    /**
     * drawRightArrow takes 60% of this as width and 40% as height, so 20dp gives a 12dp by 8dp
     * triangle.
     */
    private val arrowSize = dpToPx(20f)      // 箭头大小

    // 回调
    private var onQRCodeSelectedListener: ((BarcodeResult) -> Unit)? = null

    /**
     * 更新二维码列表
     */
    fun updateQRCodes(
        results: List<BarcodeResult>,
        previewWidth: Int,
        previewHeight: Int,
        viewWidth: Int,
        viewHeight: Int,
        framingRect: Rect?
    ) {
        // 更新预览和View尺寸
        this.previewWidth = previewWidth
        // Stored before the loop because each coordinate conversion below reads these fields.
        this.previewHeight = previewHeight
        this.viewWidth = viewWidth
        this.viewHeight = viewHeight
        this.framingRect = framingRect

        qrCodes.clear()

        // 圆点位置直接使用二维码中心坐标转换即可
        var qrIndex = 0

        // qrIndex is incremented before any skip, so the number in the log matches the result's
        // position in the input even when earlier results were dropped.
        results.forEach { result ->
            qrIndex++

            // 获取resultPoints，如果为null或为空，跳过此结果
            val resultPoints = result.resultPoints
            if (resultPoints == null || resultPoints.isEmpty()) {
                return@forEach
            }

            // 过滤掉所有null的点
            val validPoints = resultPoints.filterNotNull()

            // 如果没有任何有效的点，跳过
            if (validPoints.isEmpty()) {
                Logger.w(tag, "所有resultPoints都为null，跳过此结果")
                return@forEach
            }

            // 计算二维码的中心点（平均值）及坐标范围
            var sumX = 0f
            var sumY = 0f
            var minX = Float.MAX_VALUE
            var maxX = Float.MIN_VALUE
            var minY = Float.MAX_VALUE
            var maxY = Float.MIN_VALUE

            // The sums give the centroid, while the min and max values only feed the debug log.
            validPoints.forEach { point ->
                sumX += point.x
                sumY += point.y
                minX = minOf(minX, point.x)
                maxX = maxOf(maxX, point.x)
                minY = minOf(minY, point.y)
                maxY = maxOf(maxY, point.y)
            }

            // Example: points (100,100), (200,100) and (100,200) average to about (133.3, 133.3).
            val centerX = sumX / validPoints.size
            val centerY = sumY / validPoints.size

            // 将二维码中心点坐标从预览坐标系转换为View坐标系（用于绘制圆点位置）
            val viewPos = previewToViewCoordinates(centerX, centerY)

            // 圆点位置就是二维码中心点转换后的坐标
            val circleX = viewPos.first
            val circleY = viewPos.second

            // 转换二维码四角坐标
            val cornerPoints = validPoints.map { point ->
                previewToViewCoordinates(point.x, point.y)
            }

            // arrowX and arrowY hold the same point as centerX and centerY; onDraw and
            // onTouchEvent read only the arrow fields.
            qrCodes.add(
                QRCodeInfo(
                    result = result,
                    centerX = circleX,
                    centerY = circleY,
                    arrowX = circleX,  // 圆点位置
                    arrowY = circleY,
                    cornerPoints = cornerPoints
                )
            )

            Logger.d(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
            Logger.d(tag, "二维码 $qrIndex: ${result.text.take(30)}...")
            Logger.d(tag, "预览坐标: (${centerX}, ${centerY})")
            Logger.d(tag, "预览范围: X[${minX}-${maxX}], Y[${minY}-${maxY}]")
            Logger.d(tag, "View坐标: (${circleX}, ${circleY})")
            Logger.d(tag, "箭头位置: (${circleX}, ${circleY})")
            Logger.d(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
        }

        // Requests a redraw so onDraw picks up the new list.
        invalidate()
    }

    /**
     * 将预览坐标转换为View坐标
     *
     * 按FIT_CENTER方式换算：等比例缩放适应View，居中显示，两边或上下有留白。
     * 尺寸无效、尺寸相同或坐标超出预览范围时，直接使用传入的坐标。
     */
    private fun previewToViewCoordinates(previewX: Float, previewY: Float): Pair<Float, Float> {
        // Without valid sizes no scale can be computed, so coordinates pass through unchanged.
        if (previewWidth <= 0 || previewHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            Logger.w(tag, "尺寸无效，直接使用预览坐标（假设ZXing已转换）: ($previewX, $previewY)")
            return Pair(previewX, previewY)
        }

        // 【检测方案】如果预览和View尺寸相同，说明可能ZXing已经转换过了，直接使用
        if (previewWidth == viewWidth && previewHeight == viewHeight) {
            Logger.d(tag, "预览和View尺寸相同，直接使用坐标: ($previewX, $previewY)")
            return Pair(previewX, previewY)
        }

        // 检查坐标是否在预览范围内，如果超出，可能ZXing已经转换过了
        val isCoordinateInPreviewRange = previewX >= 0 && previewX <= previewWidth &&
                previewY >= 0 && previewY <= previewHeight

        // Points outside 0..previewWidth or 0..previewHeight are returned as they are rather than
        // scaled.
        if (!isCoordinateInPreviewRange) {
            Logger.d(tag, "坐标超出预览范围，可能ZXing已转换，直接使用: ($previewX, $previewY)")
            return Pair(previewX, previewY)
        }

        // 计算预览的宽高比和View的宽高比
        val previewAspectRatio = previewWidth.toFloat() / previewHeight.toFloat()
        val viewAspectRatio = viewWidth.toFloat() / viewHeight.toFloat()

        Logger.d(tag, "坐标转换开始: 预览($previewX, $previewY)")
        Logger.d(tag, "  预览尺寸: ${previewWidth}×${previewHeight} (宽高比=$previewAspectRatio)")
        Logger.d(tag, "  View尺寸: ${viewWidth}×${viewHeight} (宽高比=$viewAspectRatio)")

        val scale: Float
        val offsetX: Float
        val offsetY: Float

        // Example: a 1920×1080 preview (ratio 1.78) in a 1080×1920 view (ratio 0.5625) takes this
        // branch, so scale = 0.5625 and offsetY = (1920 − 607.5) / 2 = 656.25; the point (960,
        // 540) becomes (540, 960), the view center.
        if (previewAspectRatio > viewAspectRatio) {
            // 预览更宽 → 按宽度缩放，上下有黑边（FIT_CENTER模式）
            scale = viewWidth.toFloat() / previewWidth.toFloat()
            offsetY = (viewHeight - previewHeight * scale) / 2f
            offsetX = 0f
            Logger.d(tag, "  预览更宽，按宽度缩放 scale=$scale, 上下黑边=$offsetY")
        } else {
            // 预览更高 → 按高度缩放，左右有黑边（FIT_CENTER模式）
            scale = viewHeight.toFloat() / previewHeight.toFloat()
            // Equal aspect ratios also land in this branch, where the offset works out to zero.
            offsetX = (viewWidth - previewWidth * scale) / 2f
            offsetY = 0f
            Logger.d(tag, "  预览更高，按高度缩放 scale=$scale, 左右黑边=$offsetX")
        }

        // 应用缩放 + 偏移
        val viewX = previewX * scale + offsetX
        val viewY = previewY * scale + offsetY

        Logger.d(tag, "坐标转换结果: 预览($previewX, $previewY) -> View($viewX, $viewY)")
        Logger.d(tag, "  缩放: scaleX=$scale, scaleY=$scale")
        Logger.d(tag, "  偏移: offsetX=$offsetX, offsetY=$offsetY")

        return Pair(viewX, viewY)
    }

    /**
     * 设置选中的二维码
     */
    fun setSelectedIndex(index: Int) {
        // An out-of-range index is ignored and the previous selection stays.
        if (index >= 0 && index < qrCodes.size) {
            selectedIndex = index
            invalidate()
        }
    }

    /**
     * 清除所有二维码
     */
    fun clearQRCodes() {
        qrCodes.clear()
        selectedIndex = -1
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Nothing is drawn once the list is empty, for example after clearQRCodes.
        if (qrCodes.isEmpty()) return

        // 只绘制绿色圆形按钮和箭头
        qrCodes.forEachIndexed { index, info ->
            // info.arrowX/arrowY 是圆点位置（二维码中心点转换后的坐标）
            val circleX = info.arrowX
            val circleY = info.arrowY

            val isSelected = index == selectedIndex

            // 绘制绿色圆形按钮，选中时放大
            var buttonRadius = circleRadius
            if (isSelected) {
                // A selected button grows from 32dp to 38.4dp, but the touch radius stays the
                // same.
                buttonRadius *= 1.2f
            }

            // 绘制背景圆
            val buttonPaint = if (isSelected) {
                // The selected button is drawn in a lighter green than circlePaint.
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.parseColor("#FF4CD964")
                    style = Paint.Style.FILL
                }
            } else {
                circlePaint
            }

            canvas.drawCircle(circleX, circleY, buttonRadius, buttonPaint)
            // The outline is drawn after the fill so it sits on top of it.
            canvas.drawCircle(circleX, circleY, buttonRadius, circleStrokePaint)

            // 绘制白色箭头
            val arrowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                style = Paint.Style.FILL
            }

            // The triangle is centered horizontally on the button center.
            drawRightArrow(canvas, circleX, circleY, arrowSize, arrowPaint)
        }
    }

    /**
     * 绘制三角形箭头（尖端在左侧，底边在右侧）
     */
    private fun drawRightArrow(canvas: Canvas, centerX: Float, centerY: Float, size: Float, paint: Paint) {
        // With size 20, halfWidth is 6 and halfHeight is 4, so the tip sits 6 left of center and
        // the base is an 8-tall vertical edge 6 right of it.
        val path = Path()

        // 箭头的半宽和半高
        val halfWidth = size * 0.6f / 2
        val halfHeight = size * 0.4f / 2
        val baseX = centerX + halfWidth

        path.moveTo(centerX - halfWidth, centerY)
        path.lineTo(baseX, centerY - halfHeight)
        path.lineTo(baseX, centerY + halfHeight)
        path.close()

        canvas.drawPath(path, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only ACTION_DOWN is hit-tested, and all other actions go straight to the default View
        // handling.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                val touchX = event.x
                val touchY = event.y
                Logger.d(tag, "用户点击位置: ($touchX, $touchY)")

                // 检查是否点击在二维码箭头上（使用touchRadius，更容易点击）
                qrCodes.forEachIndexed { index, info ->
                    val distance = kotlin.math.sqrt(
                        ((touchX - info.arrowX) * (touchX - info.arrowX) +
                            (touchY - info.arrowY) * (touchY - info.arrowY))
                    )

                    // The test is inclusive; where touch circles overlap, the first entry in list
                    // order wins.
                    if (distance <= touchRadius) {
                        Logger.d(tag, "✅ 用户点击了二维码按钮 ${index + 1}: ${info.result.text}")
                        // 回调选中的二维码结果
                        onQRCodeSelectedListener?.invoke(info.result)
                        // forEachIndexed is inline, so this return leaves onTouchEvent itself and
                        // consumes the event.
                        return true
                    }
                }

                Logger.d(tag, "❌ 未点击到任何二维码或箭头")
            }
        }

        return super.onTouchEvent(event)
    }

    private fun dpToPx(dp: Float): Float {
        // Example: at density 3, 32dp becomes 96px.
        return dp * context.resources.displayMetrics.density
    }

    /**
     * 设置二维码选择回调
     */
    fun setOnQRCodeSelectedListener(listener: (BarcodeResult) -> Unit) {
        // Replaces any earlier listener, because only one is kept.
        this.onQRCodeSelectedListener = listener
    }
}
