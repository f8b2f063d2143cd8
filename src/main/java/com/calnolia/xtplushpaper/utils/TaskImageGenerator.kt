/*
 * Renders a task checklist onto a white bitmap whose size is read once from the device display
 * profile at construction. generateTaskListImage draws a header with the title and date, then the
 * tasks inside a clip that stops 90px above the bottom, then a divider, a completion count and a
 * progress bar below it. Each task's text is wrapped by breakTextIntoLines per code point, and the
 * next task starts lower by however many lines that produced. getMaxTaskCountByScreenHeight and
 * isTaskContentTooLong repeat the same width and height arithmetic, so a change to a layout value
 * in drawTaskList needs the same change there.
 */
package com.calnolia.xtplushpaper.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import com.calnolia.xtplushpaper.config.DeviceDisplayConfig
import com.calnolia.xtplushpaper.data.TaskItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * 任务图片生成器 - 为电子墨水屏设备生成任务清单图片
 */
class TaskImageGenerator(private val context: Context) {

    /**
     * Pixel sizes shared by drawing and measuring; TASK_SIZE and TASK_SPACING also feed the
     * capacity estimate in getMaxTaskCountByScreenHeight.
     */
    companion object {
        // 基础尺寸常量
        private const val MARGIN = 40
        private const val TITLE_SIZE = 48f
        private const val TASK_SIZE = 32f
        private const val SUMMARY_SIZE = 28f
        private const val TASK_SPACING = 20f
        private const val LINE_SPACING = 8f
    }

    /**
     * Fixed at construction, so an instance keeps its old size if the device profile changes
     * later.
     */
    private val imageWidth: Int
    private val imageHeight: Int

    init {
        // Falls back to the default profile when no current profile is returned.
        val currentProfile = DeviceDisplayConfig.getCurrentProfile(context) ?: DeviceDisplayConfig.getDefaultProfile()
        imageWidth = currentProfile.width
        imageHeight = currentProfile.height
    }

    /**
     * 生成任务列表图片
     */
    fun generateTaskListImage(
        tasks: List<TaskItem>,
        title: String = "今日任务"
    ): Bitmap {
        // A new full-size bitmap is made on every call and handed to the caller.
        val bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        
        // 设置白色背景
        canvas.drawColor(Color.WHITE)
        
        // 获取日期字符串
        val dateFormat = SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault())
        // Uses the current time and the default locale each time an image is made.
        val dateString = dateFormat.format(Date())
        
        // 计算统计信息
        val completedCount = tasks.count { it.isCompleted }
        val totalCount = tasks.size
        
        // 绘制标题
        drawTitle(canvas, title, dateString)
        
        // 绘制任务列表
        canvas.save()
        // The clip bottom equals the divider y drawn by drawSummary, so overflowing tasks are cut
        // there instead of overlapping the summary; save/restore lets the summary draw unclipped.
        canvas.clipRect(0f, 0f, imageWidth.toFloat(), (imageHeight - 90).toFloat())
        drawTaskList(canvas, tasks)
        canvas.restore()
        
        // 绘制统计信息
        drawSummary(canvas, completedCount, totalCount)
        
        return bitmap
    }

    /**
     * 绘制标题
     */
    private fun drawTitle(canvas: Canvas, title: String, date: String) {
        val titlePaint = Paint().apply {
            color = Color.BLACK
            textSize = TITLE_SIZE
            typeface = Typeface.DEFAULT_BOLD
            isAntiAlias = true
        }
        
        val datePaint = Paint().apply {
            color = Color.parseColor("#8E8E93")
            textSize = 32f
            isAntiAlias = true
        }
        
        // 绘制主标题
        canvas.drawText(title, MARGIN.toFloat(), MARGIN + 48f, titlePaint)
        
        // 绘制日期
        canvas.drawText(date, MARGIN.toFloat(), MARGIN + 88f, datePaint)
        
    }

    /**
     * 绘制任务列表 - 支持文字换行
     */
    private fun drawTaskList(canvas: Canvas, tasks: List<TaskItem>) {
        val taskPaint = Paint().apply {
            color = Color.BLACK
            textSize = TASK_SIZE
            isAntiAlias = true
        }
        
        val completedPaint = Paint().apply {
            color = Color.parseColor("#8E8E93")
            textSize = TASK_SIZE
            isAntiAlias = true
            flags = flags or Paint.STRIKE_THRU_TEXT_FLAG
        }
        
        val priorityPaint = Paint().apply {
            textSize = 24f
            isAntiAlias = true
        }
        
        // The first task baseline is 40 + 156 = 196, which is also where the first checkbox's
        // bottom edge sits.
        var currentY = MARGIN + 156f // 标题区域的高度（48 + 8 + 32 + 20 + 48 = 156）
        
        tasks.forEach { task ->
            // 绘制复选框
            drawCheckbox(canvas, task.isCompleted, MARGIN.toFloat(), currentY)
            
            // 计算优先级标签文本和宽度
            val priorityText = if (task.priority != TaskItem.TaskPriority.NORMAL) {
                "[${task.getPriorityText()}]"
            } else {
                ""
            }
            val priorityWidth = if (priorityText.isNotEmpty()) {
                // The label width plus 20px is taken off the text width so wrapped text never runs
                // under the right-aligned label.
                priorityPaint.measureText(priorityText) + 20f // 20f 为左右边距
            } else {
                0f
            }
            
            // 计算文字可用宽度（屏幕宽度 - 左边距 - 复选框宽度 - 优先级标签宽度 - 右边距）
            val checkboxWidth = 24f + 16f // 复选框宽度 + 间距
            // Example on a 480px-wide profile with NORMAL priority: 480 - 40 - 40 - 0 - 20 =
            // 380px. Text starts at x = 80, so it ends at x = 460, which is 20px from the right
            // edge.
            val availableWidth = imageWidth - MARGIN - checkboxWidth - priorityWidth - 20f
            
            // 选择画笔（已完成用灰色）
            val currentPaint = if (task.isCompleted) completedPaint else taskPaint
            
            // 换行处理
            val lines = breakTextIntoLines(task.content, availableWidth, currentPaint)
            // Taken from taskPaint even for completed tasks; both paints use TASK_SIZE, so each
            // line advances 32 * 1.2 = 38.4px.
            val lineHeight = taskPaint.textSize * 1.2f // 使用1.2倍行距
            
            // 绘制所有行
            var lineY = currentY
            // The first line's baseline is currentY, the same y as the checkbox bottom, and later
            // lines step down by lineHeight.
            lines.forEach { line ->
                canvas.drawText(
                    line,
                    MARGIN + 40f,
                    lineY,
                    currentPaint
                )
                lineY += lineHeight
            }
            
            // 绘制优先级标签（如果不是普通优先级），与最后一行对齐
            if (task.priority != TaskItem.TaskPriority.NORMAL) {
                // parseColor throws IllegalArgumentException if getPriorityColor returns a string
                // it cannot parse.
                priorityPaint.color = Color.parseColor(task.getPriorityColor())
                // The x position right-aligns the label to imageWidth - MARGIN. The y value works
                // out to currentY + (lines.size - 1) * lineHeight, which is the baseline of the
                // last wrapped line.
                canvas.drawText(
                    priorityText,
                    (imageWidth - MARGIN - priorityPaint.measureText(priorityText)).toFloat(),
                    currentY + lines.size * lineHeight - lineHeight,
                    priorityPaint
                )
            }
            
            // 计算下一个任务的位置（基于实际使用的行数）
            val usedLines = lines.size
            // The next task moves down by its real line count. Two lines give 2 * 38.4 + 20 =
            // 96.8px. Tasks are clipped above the summary area at the bottom.
            currentY += usedLines * lineHeight + TASK_SPACING
        }
    }
    
    /**
     * 根据画笔宽度拆分文字为多行
     * 逐字符累积，当宽度超过限制时换行
     */
    private fun breakTextIntoLines(text: String, maxWidth: Float, paint: Paint): List<String> {
        // Empty text still yields one blank line, so the task keeps its checkbox and one line
        // height.
        if (text.isEmpty()) {
            return listOf("")
        }
        
        val lines = mutableListOf<String>()
        // Text is split into code points first, so a surrogate pair such as an emoji is never
        // broken across two lines.
        val chars = mutableListOf<String>()
        var index = 0
        while (index < text.length) {
            val count = Character.charCount(text.codePointAt(index))
            chars.add(text.substring(index, index + count))
            index += count
        }
        var currentLine = StringBuilder()
        
        // Greedy wrapping per code point with no word boundaries, so a break can fall mid-word.
        // The whole candidate line is re-measured each step.
        for (char in chars) {
            val testLine = currentLine.toString() + char
            val testWidth = paint.measureText(testLine)
            
            // Uses <=, so text that exactly fills maxWidth stays on the current line.
            if (testWidth <= maxWidth) {
                // 当前行可以容纳这个字符
                currentLine.append(char)
            } else {
                // 当前行已满，换行
                if (currentLine.isNotEmpty()) {
                    // The character that overflowed becomes the start of the next line.
                    lines.add(currentLine.toString())
                    currentLine = StringBuilder(char.toString())
                } else {
                    // 单个字符就超过宽度，强制添加（避免死循环）
                    lines.add(currentLine.append(char).toString())
                    currentLine = StringBuilder()
                }
            }
        }
        
        // 添加最后一行
        if (currentLine.isNotEmpty()) {
            lines.add(currentLine.toString())
        }
        
        // 如果没有拆分出任何行，返回原文
        if (lines.isEmpty()) {
            lines.add(text)
        }
        
        return lines
    }

    /**
     * 绘制复选框
     */
    private fun drawCheckbox(canvas: Canvas, isCompleted: Boolean, x: Float, y: Float) {
        // The 24px box spans y - 24 to y, so its bottom edge sits on the text baseline passed in.
        val checkboxSize = 24f
        
        if (isCompleted) {
            // 绘制空心方框和对勾
            val boxPaint = Paint().apply {
                color = Color.parseColor("#007AFF")
                style = Paint.Style.STROKE
                strokeWidth = 2f
                isAntiAlias = true
            }
            canvas.drawRect(x, y - checkboxSize, x + checkboxSize, y, boxPaint)
            
            // 绘制对勾
            val checkPaint = Paint().apply {
                color = Color.parseColor("#007AFF")
                style = Paint.Style.STROKE
                strokeWidth = 3f
                isAntiAlias = true
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }
            // The tick's three points all lie inside the 24px box: it goes down-right from (6,-12)
            // to (10,-8), then up to (18,-16).
            val path = Path().apply {
                moveTo(x + 6, y - 12)
                lineTo(x + 10, y - 8)
                lineTo(x + 18, y - 16)
            }
            canvas.drawPath(path, checkPaint)
        } else {
            // 绘制空心方框
            val paint = Paint().apply {
                color = Color.parseColor("#C6C6C8")
                style = Paint.Style.STROKE
                strokeWidth = 2f
                isAntiAlias = true
            }
            canvas.drawRect(x, y - checkboxSize, x + checkboxSize, y, paint)
        }
    }

    /**
     * 绘制分隔线
     */
    private fun drawDividerLine(canvas: Canvas, y: Float) {
        // A 1px line inset by MARGIN on both sides, matching the progress bar's extent.
        val paint = Paint().apply {
            color = Color.parseColor("#C6C6C8")
            strokeWidth = 1f
        }
        canvas.drawLine(MARGIN.toFloat(), y, (imageWidth - MARGIN).toFloat(), y, paint)
    }

    /**
     * 绘制统计信息
     */
    private fun drawSummary(canvas: Canvas, completedCount: Int, totalCount: Int) {
        // 绘制底部分隔线
        drawDividerLine(canvas, (imageHeight - 90).toFloat())
        
        // 绘制统计文本
        val summaryPaint = Paint().apply {
            color = Color.parseColor("#8E8E93")
            textSize = SUMMARY_SIZE
            isAntiAlias = true
        }
        
        // The text is centred using its measured width; its baseline is 60px above the bottom,
        // which is 30px below the divider.
        val summaryText = "已完成: $completedCount/$totalCount 项"
        val textWidth = summaryPaint.measureText(summaryText)
        canvas.drawText(
            summaryText,
            (imageWidth - textWidth) / 2,
            (imageHeight - 60).toFloat(),
            summaryPaint
        )
        
        // 绘制进度条
        if (totalCount > 0) {
            // Skipped when there are no tasks, which avoids dividing by zero. Example: 3 of 4 done
            // gives 0.75.
            val progress = completedCount.toFloat() / totalCount
            drawProgressBar(canvas, progress, (imageHeight - 40).toFloat())
        }
    }

    /**
     * 绘制进度条
     */
    private fun drawProgressBar(canvas: Canvas, progress: Float, y: Float) {
        // Example: on a 480px-wide profile, barWidth is 400, and progress 0.75 fills from x = 40
        // to 340. The bar is 8px tall and centred on y.
        val barWidth = imageWidth - MARGIN * 2
        val barHeight = 8f
        val barY = y - barHeight / 2
        
        // 背景
        val bgPaint = Paint().apply {
            color = Color.parseColor("#E5E5EA")
        }
        canvas.drawRect(
            MARGIN.toFloat(),
            barY,
            (imageWidth - MARGIN).toFloat(),
            barY + barHeight,
            bgPaint
        )
        
        // 进度
        val progressPaint = Paint().apply {
            color = Color.parseColor("#007AFF")
        }
        canvas.drawRect(MARGIN.toFloat(), barY, MARGIN + barWidth * progress, barY + barHeight, progressPaint)
    }

    /**
     * 获取根据当前设备机型高度可显示的最大任务数
     */
    fun getMaxTaskCountByScreenHeight(): Int {
        // 计算可用高度 = 总高度 - 标题区域高度 - 底部预留空间 - 任务间距
        val titleHeight = MARGIN + 156f  // 标题区域高度（与任务列表起始位置一致）
        // This reserves 100px at the bottom, slightly more than the 90px clip used by
        // generateTaskListImage.
        val bottomMargin = 100f  // 底部预留空间（为统计信息预留）
        // Example on an 800px-tall profile: 800 - 196 - 100 - 20 = 484px.
        val availableHeight = imageHeight - titleHeight - bottomMargin - TASK_SPACING
        // 每个任务项的高度 = 字体高度 * 行距系数(1.2) + 任务间距
        val taskItemHeight = TASK_SIZE * 1.2f + TASK_SPACING
        // 计算最大任务数，限制在2到12之间
        val calculatedTaskCount = (availableHeight / taskItemHeight).toInt()
        // This assumes one line per task: 484 / 58.4 = 8.28, truncated to 8. The result is then
        // clamped to the range 2 to 12 whatever the screen height.
        val maxTaskCount = max(2, min(calculatedTaskCount, 12))
        
        Logger.d("TaskImageGenerator", 
            "✅ 根据屏幕高度计算最大任务数: " +
            "设备高度=${imageHeight}px, " +
            "可用高度=${availableHeight}px, " +
            "单个任务高度=58.4px, " +
            "最大任务数=$maxTaskCount")
        
        return maxTaskCount
    }

    /**
     * 判断任务过长
     * 根据不同机型特性计算任务内容最大行数
     */
    fun isTaskContentTooLong(content: String, priority: TaskItem.TaskPriority = TaskItem.TaskPriority.NORMAL): Boolean {
        if (content.isEmpty()) return false
        
        // 创建画笔用于测量
        val taskPaint = Paint().apply {
            textSize = TASK_SIZE
            isAntiAlias = true
        }
        
        // 计算优先级标签宽度
        val priorityPaint = Paint().apply {
            textSize = 24f
            isAntiAlias = true
        }
        // Builds its own label text instead of calling getPriorityText, then adds the same 20px
        // padding that drawTaskList uses.
        val priorityText = when (priority) {
            TaskItem.TaskPriority.HIGH -> "高"
            TaskItem.TaskPriority.LOW -> "低"
            else -> "普通"
        }
        val priorityWidth = if (priority != TaskItem.TaskPriority.NORMAL) {
            priorityPaint.measureText("[$priorityText]") + 20f
        } else {
            0f
        }
        
        // 计算文字可用宽度
        val checkboxWidth = 24f + 16f
        // Uses the same formula as drawTaskList, so the wrapping here matches what would be drawn
        // for the same priority.
        val availableWidth = imageWidth - MARGIN - checkboxWidth - priorityWidth - 20f
        
        // 换行处理
        val lines = breakTextIntoLines(content, availableWidth, taskPaint)
        val lineCount = lines.size
        
        // 获取当前设备机型特性
        val currentProfile = DeviceDisplayConfig.getCurrentProfile(context) ?: DeviceDisplayConfig.getDefaultProfile()
        
        // 根据不同机型特性设置最大行数
        val maxLines = when (currentProfile.displayName) {
            "X4", "X4二代" -> 7  // X4/X4二代
            "X3" -> 8  // X3
            else -> 7  // 默认 (X4)
        }
        
        val isTooLong = lineCount > maxLines
        
        if (isTooLong) {
            Logger.w("TaskImageGenerator", 
                "⚠️ 任务内容过长: " +
                "设备=${currentProfile.displayName}, " +
                "内容行数=$lineCount, " +
                "最大允许行数=$maxLines, " +
                "内容=\"${content.take(20)}...\"")
        }
        
        return isTooLong
    }

}
