/*
 * Renders a quote poster into a bitmap sized to the device display profile and saves it as a PNG
 * under the app's external files directory. generateQuoteImageWithText creates the bitmap and
 * fills the background. It then has drawQuoteContent paint the header band, the centered quote
 * block and the bottom band, in that order, and hands the bitmap to saveBitmapToFile. All drawing
 * shares one Paint instance, so each draw step sets its own color, text size and typeface before
 * drawing. The quote comes from the caller when both text and author are given; otherwise it is
 * picked at random from a fixed list.
 */
package com.calnolia.xtplushpaper.quote

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri

import androidx.core.content.FileProvider

import com.calnolia.xtplushpaper.config.DeviceDisplayConfig

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random

class QuoteGenerator(private val context: Context) {
    
    companion object {
        private const val HEADER_HEIGHT = 120
        /**
         * Works out to 140: the quote block is centered in the space between this offset and the
         * bottom band.
         */
        private const val CONTENT_TOP = HEADER_HEIGHT + 20
        private const val BOTTOM_HEIGHT = 140
        private const val CONTENT_HEIGHT = 500
        private const val MARGIN = 30
        
        private const val BACKGROUND_COLOR = Color.WHITE
        private const val HEADER_COLOR = Color.BLACK
        private const val TEXT_COLOR = Color.BLACK
        private val SUBTITLE_COLOR = Color.parseColor("#666666")
        private val ACCENT_COLOR = Color.parseColor("#333333")
        private val GRID_COLOR = Color.parseColor("#CCCCCC")
        
        /**
         * Fixed list of 20 quotes. getRandomQuote picks from it by uniform index, and getAllQuotes
         * returns a copy of it.
         */
        private val QUOTES = listOf(
            Quote("读书破万卷，下笔如有神。", "杜甫"),
            Quote("书山有路勤为径，学海无涯苦作舟。", "韩愈"),
            Quote("读万卷书，行万里路。", "刘彝"),
            Quote("书籍是人类进步的阶梯。", "高尔基"),
            Quote("知识就是力量。", "培根"),
            Quote("学而时习之，不亦说乎？", "孔子"),
            Quote("书犹药也，善读之可以医愚。", "刘向"),
            Quote("读书之法，在循序而渐进，熟读而精思。", "朱熹"),
            Quote("腹有诗书气自华，读书万卷始通神。", "苏轼"),
            Quote("读书使人充实，思考使人深邃，交谈使人清醒。", "富兰克林"),
            Quote("书籍是屹立在时间的汪洋大海中的灯塔。", "惠普尔"),
            Quote("读书是在别人思想的帮助下，建立起自己的思想。", "鲁巴金"),
            Quote("不读书的人，思想就会停止。", "狄德罗"),
            Quote("读书给人以快乐、给人以光彩、给人以才干。", "培根"),
            Quote("理想的书籍是智慧的钥匙。", "列夫·托尔斯泰"),
            Quote("读书使人成为完善的人。", "培根"),
            Quote("书籍是朋友，虽然没有热情，但是非常忠实。", "雨果"),
            Quote("读书百遍，其义自见。", "陈寿"),
            Quote("学而不思则罔，思而不学则殆。", "孔子"),
            Quote("黑发不知勤学早，白首方悔读书迟。", "颜真卿")
        )
    }
    
    data class Quote(val text: String, val author: String)
    
    /**
     * Center alignment makes the x passed to drawText the horizontal middle of the text, which is
     * why every call passes imageWidth / 2f.
     */
    private val paint = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
    }
    
    private val imageWidth: Int
    private val imageHeight: Int
    
    /**
     * Reads the display profile once, falling back to the default profile when there is no current
     * one, so every image from this instance has the same size.
     */
    init {
        val profile = DeviceDisplayConfig.getCurrentProfile(context) 
            ?: DeviceDisplayConfig.getDefaultProfile()
        imageWidth = profile.width
        imageHeight = profile.height
    }
    
    fun generateQuoteImage(): File? {
        return generateQuoteImageWithText(null, null)
    }
    
    /**
     * Returns null if bitmap creation, drawing or saving throws. Custom text is used only when
     * both text and author are non-null.
     */
    fun generateQuoteImageWithText(text: String?, author: String?): File? {
        return try {
            val bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            
            // A newly created ARGB_8888 bitmap is transparent, so it is filled first to give the
            // PNG an opaque background.
            canvas.drawColor(BACKGROUND_COLOR)
            drawQuoteContent(canvas, text, author)
            
            saveBitmapToFile(bitmap)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
    
    private fun drawQuoteContent(canvas: Canvas, customText: String? = null, customAuthor: String? = null) {
        drawHeader(canvas)
        drawQuote(canvas, customText, customAuthor)
        drawBottomInfo(canvas)
    }
    
    private fun drawHeader(canvas: Canvas) {
        paint.color = HEADER_COLOR
        canvas.drawRect(0f, 0f, imageWidth.toFloat(), HEADER_HEIGHT.toFloat(), paint)
        
        paint.color = Color.WHITE
        paint.textSize = 42f
        paint.typeface = android.graphics.Typeface.DEFAULT_BOLD
        // Baselines sit at 50, 80 and 105 px, all inside the 120 px black header band.
        canvas.drawText("一言", imageWidth / 2f, HEADER_HEIGHT / 2f - 10, paint)
        
        paint.textSize = 22f
        paint.typeface = android.graphics.Typeface.DEFAULT
        canvas.drawText("阅星曈 每日一言", imageWidth / 2f, HEADER_HEIGHT / 2f + 20, paint)
        
        // The date is formatted at draw time with the default locale.
        val dateFormat = SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault())
        val dateStr = dateFormat.format(Date())
        paint.textSize = 18f
        canvas.drawText(dateStr, imageWidth / 2f, HEADER_HEIGHT / 2f + 45, paint)
    }
    
    private fun drawQuote(canvas: Canvas, customText: String? = null, customAuthor: String? = null) {
        // If only one of text or author is supplied, the custom input is ignored and a random
        // quote is used.
        val quote = if (customText != null && customAuthor != null) {
            Quote(customText, customAuthor)
        } else {
            getRandomQuote()
        }
        
        paint.color = TEXT_COLOR
        paint.textSize = 28f
        paint.typeface = android.graphics.Typeface.DEFAULT_BOLD
        
        // Leaves 100 px of horizontal padding, so a 480 px wide image wraps text at 380 px.
        val maxTextWidth = imageWidth - 60f - 40f
        val lines = wrapText(quote.text, maxTextWidth, paint)
        val lineHeight = 40f
        val totalTextHeight = lines.size * lineHeight
        
        // Text lines plus author line and divider, centered between header and bottom area
        val totalHeight = totalTextHeight + 74f + 42f
        // Example: with imageHeight 800 and 3 lines, totalHeight is 120+74+42=236, giving
        // y=(800-140-140-236)/2+140=282, the first line's baseline. A block taller than the free
        // space makes the offset negative, which moves the text above CONTENT_TOP.
        var y = (imageHeight - CONTENT_TOP - BOTTOM_HEIGHT - totalHeight) / 2f + CONTENT_TOP
        
        for (line in lines) {
            canvas.drawText(line, imageWidth / 2f, y, paint)
            y += lineHeight
        }
        
        // The author line is drawn 30 px below the point reached after the last quote line.
        y += 30f
        paint.color = ACCENT_COLOR
        paint.textSize = 24f
        paint.typeface = android.graphics.Typeface.DEFAULT
        canvas.drawText("—— ${quote.author}", imageWidth / 2f, y, paint)
        
        // The short divider sits 40 px below the author baseline and is 120 px wide, centered.
        y += 40f
        paint.color = GRID_COLOR
        paint.strokeWidth = 2f
        canvas.drawLine(imageWidth / 2f - 60f, y, imageWidth / 2f + 60f, y, paint)
    }
    
    private fun drawBottomInfo(canvas: Canvas) {
        // The bottom band starts BOTTOM_HEIGHT (140) px above the image bottom. Its rule and its
        // three text baselines at +35, +65 and +100 are all offsets from this line.
        val bottomStart = imageHeight - BOTTOM_HEIGHT
        
        paint.color = GRID_COLOR
        paint.strokeWidth = 2f
        canvas.drawLine(30f, bottomStart.toFloat(), (imageWidth - 30).toFloat(), bottomStart.toFloat(), paint)
        
        paint.color = TEXT_COLOR
        paint.textSize = 22f
        paint.typeface = android.graphics.Typeface.DEFAULT_BOLD
        canvas.drawText("让阅读成为习惯", imageWidth / 2f, bottomStart + 35f, paint)
        
        paint.textSize = 20f
        paint.typeface = android.graphics.Typeface.DEFAULT
        canvas.drawText("选择阅星曈，选择纯粹阅读", imageWidth / 2f, bottomStart + 65f, paint)
        
        paint.color = SUBTITLE_COLOR
        paint.textSize = 16f
        canvas.drawText("阅星曈 每日一言", imageWidth / 2f, bottomStart + 100f, paint)
    }
    
    private fun getRandomQuote(): Quote {
        // Creates a new Random on every call.
        val random = Random()
        return QUOTES[random.nextInt(QUOTES.size)]
    }
    
    /**
     * Returns a new list copied from QUOTES.
     */
    fun getAllQuotes(): List<Quote> = QUOTES.toList()
    
    /**
     * Builds each line one code point at a time and measures it with the caller's current paint
     * settings. On overflow, a punctuation mark is still appended to the current line, so a line
     * may run over maxWidth but never starts with punctuation. A non-punctuation character takes
     * the following punctuation mark along with it. A single glyph wider than maxWidth is still
     * accepted when the line is empty.
     */
    private fun wrapText(text: String, maxWidth: Float, paint: Paint): List<String> {
        val lines = mutableListOf<String>()
        var currentLine = ""
        
        var i = 0
        while (i < text.length) {
            // charCount keeps surrogate pairs together, so a supplementary character is never
            // split across lines.
            val count = Character.charCount(text.codePointAt(i))
            val char = text.substring(i, i + count)
            val testLine = currentLine + char
            val testWidth = paint.measureText(testLine)
            
            if (testWidth > maxWidth && currentLine.isNotEmpty()) {
                val isPunctuation = isPunctuationChar(char[0])
                
                if (isPunctuation) {
                    lines.add(currentLine + char)
                    currentLine = ""
                    // A plain i++ is enough here because every character isPunctuationChar accepts
                    // is a single UTF-16 unit.
                    i++
                    continue
                } else {
                    // Reads only one UTF-16 unit, which is enough to compare against the
                    // single-unit punctuation set, and the +1 below then skips exactly that unit.
                    val nextChar = if (i + count < text.length) text[i + count] else null
                    
                    if (nextChar != null && isPunctuationChar(nextChar)) {
                        lines.add(currentLine + char + nextChar)
                        currentLine = ""
                        i += count + 1
                        continue
                    }
                    
                    lines.add(currentLine)
                    currentLine = char
                    i += count
                    continue
                }
            } else {
                currentLine = testLine
                i += count
            }
        }
        
        // Flushes the final partial line. An empty text yields an empty list, so only the author
        // line and divider are placed.
        if (currentLine.isNotEmpty()) {
            lines.add(currentLine)
        }
        
        return lines
    }
    
    /**
     * Matches a single UTF-16 character against full-width CJK punctuation and brackets, plus
     * ASCII punctuation and symbols.
     */
    private fun isPunctuationChar(c: Char): Boolean {
        return c == '，' || c == '。' || c == '、' || c == '；' || c == '：' || 
               c == '？' || c == '！' || c == '…' || c == '—' || c == '—' ||
               c == '「' || c == '」' || c == '『' || c == '』' || 
               c == '（' || c == '）' || c == '【' || c == '】' ||
               c == '《' || c == '》' || c == '\u3008' || c == '\u3009' ||
               c == '〔' || c == '〕' || c == '〖' || c == '〗' ||
               c == ',' || c == '.' || c == ';' || c == ':' ||
               c == '?' || c == '!' || c == '-' || c == '(' || c == ')' ||
               c == '[' || c == ']' || c == '{' || c == '}' || c == '"' ||
               c == '\'' || c == '`' || c == '~' || c == '@' || c == '#' ||
               c == '$' || c == '%' || c == '^' || c == '&' || c == '*' ||
               c == '+' || c == '=' || c == '|' || c == '\\' || c == '/' ||
               c == '<' || c == '>'
    }
    
    private fun saveBitmapToFile(bitmap: Bitmap): File? {
        return try {
            val directory = File(context.getExternalFilesDir(null), "Quotes")
            if (!directory.exists()) {
                directory.mkdirs()
            }
            
            // The name has one-second resolution, so two images saved within the same second share
            // a name, and FileOutputStream overwrites the earlier file.
            val fileName = "quote_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())}.png"
            val file = File(directory, fileName)
            
            // use closes the stream even if compress throws. PNG is lossless, so the quality
            // argument does not affect the output.
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.flush()
            }
            
            file
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
    
    /**
     * Renders and saves a new image on every call, then wraps it in a content URI whose authority
     * is the package name plus ".fileprovider". Returns null when generation fails.
     */
    fun getQuoteImageUri(): Uri? {
        val file = generateQuoteImage()
        return file?.let {
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", it)
        }
    }
}
