/*
 * Renders a vocabulary card as a PNG sized to the current device display profile and saves it
 * under the app's external files directory, returning the file or null on failure. Both public
 * generate paths end in the same pipeline: a white-filled bitmap, then a header box, a bordered
 * content card with word, divider, translation and wrapped example sentence, then a dated footer,
 * then a PNG write. All drawing goes through one shared Paint, so each step sets every paint
 * property it relies on rather than trusting what the previous step left.
 */
package com.calnolia.xtplushpaper.wordcard

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import com.calnolia.xtplushpaper.config.DeviceDisplayConfig
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 单词卡片生成器
 * 生成适合墨水屏显示的单词卡片图片
 * 支持根据不同设备配置生成适合屏幕尺寸的卡片
 */
class WordCardGenerator(private val context: Context) {
    /**
     * Fixed once in init from the profile read at construction; later profile changes do not
     * affect an existing instance.
     */
    private val imageWidth: Int
    private val imageHeight: Int

    companion object {
        /**
         * Layout values are fixed pixels and are not scaled to imageWidth or imageHeight; only the
         * horizontal extents and the footer position follow the image size.
         */
        private const val MARGIN = 40
        private const val HEADER_HEIGHT = 100
        private const val CONTENT_TOP = 120
        /**
         * Used as the card's bottom y, not as a height: the card spans CONTENT_TOP to
         * CONTENT_HEIGHT, that is 120 to 520.
         */
        private const val CONTENT_HEIGHT = 520
        private const val BOTTOM_HEIGHT = 80
        private const val CARD_MARGIN = 20

        // 颜色配置
        private const val BACKGROUND_COLOR = Color.WHITE
        private const val HEADER_COLOR = Color.BLACK
        private const val WORD_COLOR = Color.BLACK
        /**
         * parseColor runs at runtime, so these colors are plain vals rather than const.
         */
        private val CHINESE_COLOR = Color.parseColor("#333333")
        private val ENGLISH_COLOR = Color.parseColor("#666666")
        private const val ACCENT_COLOR = Color.BLACK
        private val BORDER_COLOR = Color.parseColor("#CCCCCC")
        private val SHADOW_COLOR = Color.parseColor("#F5F5F5")
        private const val CARD_BACKGROUND = Color.WHITE

        // 示例单词卡片数据
        private val WORD_CARDS = listOf(
            WordCard(
                "serendipity",
                "意外发现美好事物的能力",
                "Finding money in your old coat pocket was pure serendipity."
            ),
            WordCard(
                "ephemeral",
                "短暂的，瞬息的",
                "The beauty of the sunset was ephemeral, fading within minutes."
            ),
            WordCard(
                "mellifluous",
                "甜美的，悦耳的",
                "Her voice was mellifluous and soothing, like a gentle melody."
            ),
            WordCard(
                "petrichor",
                "雨后泥土的清香",
                "After the rain, the petrichor filled the air with a fresh scent."
            ),
            WordCard(
                "wanderlust",
                "漫游癖，旅行癖",
                "His wanderlust led him to travel to over 30 countries."
            ),
            WordCard(
                "nostalgia",
                "怀旧，思乡",
                "Hearing that song always fills me with nostalgia for my childhood."
            ),
            WordCard(
                "ethereal",
                "超凡脱俗的，飘渺的",
                "The dancer moved with an ethereal grace across the stage."
            ),
            WordCard(
                "luminous",
                "发光的，明亮的",
                "The luminous moon lit up the night sky."
            ),
            WordCard(
                "resilience",
                "韧性，恢复力",
                "Her resilience helped her overcome many challenges in life."
            ),
            WordCard(
                "serenity",
                "宁静，安详",
                "He found serenity while sitting by the quiet lake."
            )
        )
    }

    /**
     * Shared mutable drawing state for every draw method, so calls on one instance should not
     * overlap.
     */
    private val paint: Paint

    init {
        // 根据当前设备配置获取屏幕尺寸
        val profile = DeviceDisplayConfig.getCurrentProfile(context) ?: DeviceDisplayConfig.getDefaultProfile()
        imageWidth = profile.width
        imageHeight = profile.height

        // 初始化画笔
        paint = Paint().apply {
            // Every draw step sets this to false again as well, so no step can leave anti-aliasing
            // on for the next.
            isAntiAlias = false  // 关闭抗锯齿
            textAlign = Paint.Align.CENTER
            style = Paint.Style.FILL
        }
    }

    /**
     * 生成单词卡片
     * @return 生成的文件，失败返回null
     */
    fun generateWordCard(): File? {
        // WORD_CARDS holds ten entries, so random() never sees an empty list.
        val randomWordCard = WORD_CARDS.random()
        return generateWordCard(randomWordCard)
    }

    /**
     * 生成指定的单词卡片
     * @param wordCard 单词卡片数据
     * @return 生成的文件，失败返回null
     */
    fun generateWordCard(wordCard: WordCard): File? {
        // Any drawing failure, such as createBitmap rejecting a zero or negative size from the
        // profile, is printed and turned into null. saveImage catches its own errors the same way.
        return try {
            // 创建位图
            val bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            // 设置背景色为白色
            canvas.drawColor(BACKGROUND_COLOR)

            // 绘制标题
            drawHeader(canvas, "单词卡片")

            // 绘制单词内容
            drawWordContent(canvas, wordCard)

            // 绘制底部信息
            drawFooter(canvas)

            // 保存图片
            saveImage(bitmap)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 生成自定义单词卡片
     * @param word 单词
     * @param chinese 中文翻译
     * @param english 英文例句
     * @return 生成的文件，失败返回null
     */
    fun generateCustomWordCard(word: String, chinese: String, english: String): File? {
        val wordCard = WordCard(word, chinese, english)
        return generateWordCard(wordCard)
    }

    /**
     * 绘制标题
     */
    private fun drawHeader(canvas: Canvas, title: String) {
        // 绘制标题背景（黑白风格）
        paint.color = SHADOW_COLOR
        paint.style = Paint.Style.FILL
        // Header box runs from x 40 to imageWidth - 40 and from y 20 to 100.
        canvas.drawRoundRect(
            RectF(
                MARGIN.toFloat(), (MARGIN / 2).toFloat(),
                (imageWidth - MARGIN).toFloat(), HEADER_HEIGHT.toFloat()
            ),
            12f, 12f,
            paint
        )

        // 绘制标题文字
        paint.color = HEADER_COLOR
        paint.textSize = 24f
        paint.typeface = Typeface.DEFAULT_BOLD
        paint.textAlign = Paint.Align.CENTER
        paint.style = Paint.Style.FILL  // 设置为填充模式
        paint.isAntiAlias = false
        // The baseline is at y 58, so 24px text sits inside the 20 to 100 header box.
        canvas.drawText(title, imageWidth / 2f, HEADER_HEIGHT - 42f, paint)
    }

    /**
     * 绘制单词内容
     */
    private fun drawWordContent(canvas: Canvas, wordCard: WordCard) {
        val cardX = MARGIN
        val cardY = CONTENT_TOP
        val cardWidth = imageWidth - (MARGIN * 2)
        // 520 - 120 = 400, so on a 480px-wide image the card is 400 by 400 at (40, 120).
        val cardHeight = CONTENT_HEIGHT - CONTENT_TOP

        // 绘制卡片背景（黑白风格）
        paint.color = CARD_BACKGROUND
        paint.style = Paint.Style.FILL
        val rect = RectF(
            cardX.toFloat(), cardY.toFloat(),
            (cardX + cardWidth).toFloat(), (cardY + cardHeight).toFloat()
        )
        canvas.drawRoundRect(rect, 16f, 16f, paint)

        // 绘制卡片边框
        paint.color = BORDER_COLOR
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
        // The stroke uses the same rect as the fill, so the border is drawn over the card's white
        // fill.
        canvas.drawRoundRect(rect, 16f, 16f, paint)

        // 绘制单词（黑色大字体）
        paint.color = WORD_COLOR
        paint.textSize = 42f
        paint.typeface = Typeface.DEFAULT_BOLD
        paint.textAlign = Paint.Align.CENTER
        paint.style = Paint.Style.FILL  // 设置为填充模式
        paint.isAntiAlias = false
        // The word's baseline is at cardY + 80, which is y 200.
        canvas.drawText(wordCard.word, imageWidth / 2f, (cardY + 80).toFloat(), paint)

        // 绘制分隔线（浅灰色）
        paint.color = BORDER_COLOR
        paint.strokeWidth = 1f
        paint.style = Paint.Style.STROKE
        // The divider sits at y 220 and is inset 60px from each side of the card.
        canvas.drawLine(
            (cardX + 60).toFloat(), (cardY + 100).toFloat(),
            (cardX + cardWidth - 60).toFloat(), (cardY + 100).toFloat(),
            paint
        )

        // 绘制中文翻译（深灰色字体）
        paint.color = CHINESE_COLOR
        paint.textSize = 28f
        paint.typeface = Typeface.DEFAULT
        paint.textAlign = Paint.Align.CENTER
        paint.style = Paint.Style.FILL  // 设置为填充模式
        paint.isAntiAlias = false
        // The translation's baseline is at y 280.
        canvas.drawText(wordCard.chinese, imageWidth / 2f, (cardY + 160).toFloat(), paint)

        // 绘制英文例句（灰色字体）
        paint.color = ENGLISH_COLOR
        paint.textSize = 22f
        paint.typeface = Typeface.DEFAULT
        paint.textAlign = Paint.Align.CENTER
        paint.style = Paint.Style.FILL  // 设置为填充模式
        paint.isAntiAlias = false

        // 处理长文本换行
        val maxWidth = (cardWidth - 80).toFloat()
        // The wrapped block is centered vertically on cardY + 220, which is y 340.
        drawMultilineText(canvas, wordCard.english, imageWidth / 2f, (cardY + 220).toFloat(), maxWidth, paint)

        // 绘制装饰元素
        drawDecorativeElements(
            canvas,
            cardX.toFloat(),
            (cardX + cardWidth).toFloat(),
            (cardY + cardHeight).toFloat()
        )
    }

    /**
     * 绘制多行文本
     */
    private fun drawMultilineText(canvas: Canvas, text: String, centerX: Float, startY: Float, maxWidth: Float, paint: Paint) {
        // Splits on single spaces only, so repeated spaces yield empty words that add extra spaces
        // to a line.
        val words = text.split(" ")
        val lines = mutableListOf<String>()
        var currentLine = ""

        // Greedy wrap: each word joins the current line while the measured width stays within
        // maxWidth, otherwise it starts a new line.
        for (word in words) {
            val testLine = if (currentLine.isEmpty()) word else "$currentLine $word"
            val textWidth = paint.measureText(testLine)

            if (textWidth <= maxWidth) {
                currentLine = testLine
            } else {
                // A word that alone exceeds maxWidth becomes its own line, is drawn wider than
                // maxWidth, and leaves currentLine empty for the next word.
                if (currentLine.isNotEmpty()) {
                    lines.add(currentLine)
                    currentLine = word
                } else {
                    // 单个单词太长，强制添加
                    lines.add(word)
                }
            }
        }

        // Flushes the last partial line. For empty text the single empty word never fills
        // currentLine, so nothing is drawn.
        if (currentLine.isNotEmpty()) {
            lines.add(currentLine)
        }

        // 计算居中的起始位置
        val lineHeight = paint.textSize * 1.2f
        val totalHeight = lines.size * lineHeight
        // Centers the baselines on startY. At 22px the line height is 26.4, so three lines start
        // at 340 - 39.6 + 13.2 = 313.6 and fall at 313.6, 340 and 366.4.
        var y = startY - totalHeight / 2 + lineHeight / 2

        for (line in lines) {
            canvas.drawText(line, centerX, y, paint)
            y += lineHeight
        }
    }

    /**
     * 绘制装饰元素（黑白风格）
     */
    private fun drawDecorativeElements(canvas: Canvas, startX: Float, endX: Float, bottomY: Float) {
        // 绘制底部装饰线（浅灰色）
        paint.color = BORDER_COLOR
        paint.strokeWidth = 1f
        paint.style = Paint.Style.STROKE
        // The bottom rule sits 30px above the card's bottom edge and is inset 40px from its sides.
        canvas.drawLine(
            startX + 40, bottomY - 30,
            endX - 40, bottomY - 30,
            paint
        )

        // 绘制装饰点（黑色）
        paint.color = ACCENT_COLOR
        paint.style = Paint.Style.FILL
        val centerX = imageWidth / 2f
        val decorY = bottomY - 15

        // 中央装饰点
        canvas.drawCircle(centerX - 20, decorY, 3f, paint)
        canvas.drawCircle(centerX, decorY, 3f, paint)
        canvas.drawCircle(centerX + 20, decorY, 3f, paint)
    }

    /**
     * 绘制底部信息
     */
    private fun drawFooter(canvas: Canvas) {
        // The pattern's non-letter characters are literal text, so only the numbers depend on the
        // date.
        val dateFormat = SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault())
        val dateStr = dateFormat.format(Date())

        // 绘制底部背景（黑白风格）
        paint.color = SHADOW_COLOR
        paint.style = Paint.Style.FILL
        // The footer box spans from imageHeight - 80 to imageHeight - 20.
        canvas.drawRoundRect(
            RectF(
                MARGIN.toFloat(), (imageHeight - BOTTOM_HEIGHT).toFloat(),
                (imageWidth - MARGIN).toFloat(), (imageHeight - 20).toFloat()
            ),
            8f, 8f,
            paint
        )

        // 绘制底部文本
        paint.color = ENGLISH_COLOR
        paint.textSize = 14f
        paint.typeface = Typeface.DEFAULT
        paint.textAlign = Paint.Align.CENTER
        paint.style = Paint.Style.FILL  // 设置为填充模式
        paint.isAntiAlias = false
        val bottomText = "生成时间: $dateStr"
        // The baseline is at imageHeight - 35, inside the footer box.
        canvas.drawText(bottomText, imageWidth / 2f, (imageHeight - MARGIN + 5).toFloat(), paint)
    }

    /**
     * 保存图片到本地文件
     */
    private fun saveImage(bitmap: Bitmap): File? {
        return try {
            // The timestamp is only second-precise, so two cards saved in the same second share a
            // name and the later write replaces the earlier file.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val fileName = "word_card_$timeStamp.png"

            val file = File(context.getExternalFilesDir("word_cards"), fileName)
            // Creates the word_cards directory when it is missing.
            file.parentFile?.mkdirs()

            // use closes the stream even when compress or flush throws. PNG is lossless, so the
            // quality value 100 has no effect.
            FileOutputStream(file).use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                outputStream.flush()
            }

            file
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 获取所有可用的单词卡片
     */
    fun getAllWordCards(): List<WordCard> {
        // Returns the shared read-only list itself, not a copy.
        return WORD_CARDS
    }

    /**
     * 单词卡片数据类
     */
    data class WordCard(
    val word: String,
    val chinese: String,
    val english: String
)
}
