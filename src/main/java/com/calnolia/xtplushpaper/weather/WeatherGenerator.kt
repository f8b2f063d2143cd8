/*
 * Draws a weather card onto a bitmap sized by the current device display profile, or the default
 * profile when none is found, and writes it as a PNG into the app cache directory.
 * generateWeatherImage creates the canvas and paints the background, then drawWeatherContent draws
 * four bands in order: header, current conditions, a three-row forecast and a footer. Every
 * drawing step shares one Paint and sets the colour, size and typeface it needs before drawing.
 * The weather and forecast values are fixed in the code. Any failure is logged and surfaces as a
 * null file.
 */
package com.calnolia.xtplushpaper.weather

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Log
import com.calnolia.xtplushpaper.config.DeviceDisplayConfig
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 天气卡片生成器
 * 生成简单的天气卡片图片，只显示天气信息
 */
class WeatherGenerator(private val context: Context) {
    
    /**
     * CONTENT_TOP works out to 120 + 30 = 150, and every vertical position in the current-weather
     * and forecast sections is an offset from it.
     */
    companion object {
        // 页面布局常量
        private const val MARGIN = 30
        /**
         * The header title baselines at 40, 65 and 90 all fall inside this band.
         */
        private const val HEADER_HEIGHT = 120
        private const val CONTENT_TOP = HEADER_HEIGHT + MARGIN
        private const val CONTENT_HEIGHT = 500
        private const val BOTTOM_HEIGHT = 100
        
        // 颜色常量
        private const val BACKGROUND_COLOR = Color.WHITE
        private const val HEADER_COLOR = Color.BLACK
        private const val TEXT_COLOR = Color.BLACK
        private const val SUBTITLE_COLOR = Color.BLACK
        private const val ACCENT_COLOR = Color.BLACK
        /**
         * This is a val, not a const, because parseColor is a runtime call rather than a
         * compile-time constant.
         */
        private val GRID_COLOR = Color.parseColor("#333333")
    }
    
    /**
     * Shared by every draw method, so colour, size, typeface and stroke width carry over from one
     * call to the next. Each step must set what it relies on.
     */
    private val paint = Paint()
    private val imageWidth: Int
    private val imageHeight: Int
    
    /**
     * The centre alignment set here applies to every drawText call, so each x coordinate passed
     * later is the horizontal centre of the text.
     */
    init {
        // 设置抗锯齿
        paint.isAntiAlias = true
        paint.textAlign = Paint.Align.CENTER

        // 获取当前设备配置
        val config = DeviceDisplayConfig.getCurrentProfile(context) ?: DeviceDisplayConfig.getDefaultProfile()
        // Width and height are read once, so the card keeps these dimensions for the life of this
        // instance.
        imageWidth = config.width
        imageHeight = config.height
    }
    
    /**
     * 生成天气卡片
     * @return 生成的图片文件
     */
    fun generateWeatherImage(): File? {
        // Exceptions from bitmap creation or drawing are logged and turned into null.
        // saveBitmapToFile catches its own failures and also returns null, so callers only ever
        // see a file or null.
        return try {
            // 创建图片
            val bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            
            // 绘制背景
            canvas.drawColor(BACKGROUND_COLOR)
            
            // 绘制主要内容
            drawWeatherContent(canvas)
            
            // 保存图片
            saveBitmapToFile(bitmap)
        } catch (e: Exception) {
            Log.e("WeatherGenerator", "生成天气卡片失败", e)
            null
        }
    }
    
    /**
     * 绘制天气内容
     */
    private fun drawWeatherContent(canvas: Canvas) {
        // 绘制头部
        drawHeader(canvas)
        
        // 绘制当前天气
        drawCurrentWeather(canvas)
        
        // 绘制未来三天预报
        drawForecast(canvas)
        
        // 绘制底部信息
        drawBottomInfo(canvas)
    }
    
    /**
     * 绘制头部信息
     */
    private fun drawHeader(canvas: Canvas) {
        // 绘制标题背景
        paint.color = HEADER_COLOR
        canvas.drawRect(0f, 0f, imageWidth.toFloat(), HEADER_HEIGHT.toFloat(), paint)
        
        // 绘制标题
        paint.color = Color.WHITE
        paint.textSize = 32f
        paint.typeface = Typeface.DEFAULT_BOLD
        // The y value is the text baseline, and imageWidth / 2 centres the line because of the
        // paint's centre alignment.
        canvas.drawText("今日天气", imageWidth / 2f, 40f, paint)
        
        // 绘制设备信息
        paint.textSize = 18f
        paint.typeface = Typeface.DEFAULT
        canvas.drawText("示例阅读器 天气信息", imageWidth / 2f, 65f, paint)
        
        // 绘制日期
        val dateFormat = SimpleDateFormat("yyyy年MM月dd日 EEEE", Locale.CHINESE)
        // This uses the current clock on each call, and EEEE with the Chinese locale gives the
        // full weekday name.
        val dateText = dateFormat.format(Date())
        paint.textSize = 16f
        canvas.drawText(dateText, imageWidth / 2f, 90f, paint)
    }
    
    /**
     * 绘制当前天气
     */
    private fun drawCurrentWeather(canvas: Canvas) {
        val weatherData = getWeatherData()
        
        // 绘制温度
        paint.color = TEXT_COLOR
        paint.textSize = 48f
        paint.typeface = Typeface.DEFAULT_BOLD
        // With CONTENT_TOP at 150, the baselines fall at 190 for temperature, 230 for condition
        // and 270 for the icon, and the info rows follow at 330 and 355.
        canvas.drawText("${weatherData.temperature}°C", imageWidth / 2f, CONTENT_TOP + 40f, paint)
        
        // 绘制天气状况
        paint.textSize = 24f
        paint.typeface = Typeface.DEFAULT
        canvas.drawText(weatherData.condition, imageWidth / 2f, CONTENT_TOP + 80f, paint)
        
        // 绘制天气图标（使用emoji表示）
        paint.textSize = 36f
        val weatherEmoji = getWeatherEmoji(weatherData.condition)
        canvas.drawText(weatherEmoji, imageWidth / 2f, CONTENT_TOP + 120f, paint)
        
        // 绘制其他天气信息
        paint.textSize = 18f
        paint.color = TEXT_COLOR
        
        val infoY = CONTENT_TOP + 180f
        // The two columns are centred at a quarter and three quarters of the width, so an
        // 800-pixel card puts them at x 200 and 600.
        canvas.drawText("湿度: ${weatherData.humidity}%", imageWidth / 4f, infoY, paint)
        canvas.drawText("风速: ${weatherData.windSpeed}m/s", imageWidth * 3f / 4f, infoY, paint)
        
        canvas.drawText("体感: ${weatherData.feelsLike}°C", imageWidth / 4f, infoY + 25f, paint)
        canvas.drawText("气压: ${weatherData.pressure}hPa", imageWidth * 3f / 4f, infoY + 25f, paint)
    }
    
    /**
     * 绘制未来三天预报
     */
    private fun drawForecast(canvas: Canvas) {
        // 绘制分隔线
        paint.color = GRID_COLOR
        paint.strokeWidth = 2f
        // The divider sits at y 430, inset by MARGIN on both sides. The stroke width set here
        // stays on the shared paint.
        canvas.drawLine(MARGIN.toFloat(), CONTENT_TOP + 280f, (imageWidth - MARGIN).toFloat(), CONTENT_TOP + 280f, paint)
        
        // 绘制标题
        paint.color = TEXT_COLOR
        paint.textSize = 20f
        paint.typeface = Typeface.DEFAULT_BOLD
        canvas.drawText("未来三天预报", imageWidth / 2f, CONTENT_TOP + 310f, paint)
        
        // 绘制三天预报，每天一行
        val forecastData = getForecastData()
        
        // Each row is 30 pixels below the previous one, so three entries land at baselines 490,
        // 520 and 550.
        forecastData.forEachIndexed { index, day ->
            val x = imageWidth / 2f - 120f
            val y = CONTENT_TOP + 340f + index * 30f
            
            // 绘制日期
            paint.textSize = 16f
            paint.typeface = Typeface.DEFAULT
            paint.color = TEXT_COLOR
            canvas.drawText(day.date, x, y, paint)
            
            // 绘制天气图标
            paint.textSize = 20f
            val dayEmoji = getWeatherEmoji(day.condition)
            canvas.drawText(dayEmoji, x + 80f, y, paint)
            
            // 绘制温度
            paint.textSize = 16f
            canvas.drawText("${day.high}°/${day.low}°", x + 160f, y, paint)
            
            // 绘制天气描述
            canvas.drawText(day.condition, x + 240f, y, paint)
        }
    }
    
    /**
     * 绘制底部信息
     */
    private fun drawBottomInfo(canvas: Canvas) {
        // The footer is anchored to the bottom edge. With a height of 1000, the line is at 900 and
        // the texts at 925, 950 and 975. The last forecast row at 550 only stays clear of the line
        // when the height exceeds 650.
        val bottomY = imageHeight - BOTTOM_HEIGHT.toFloat()
        
        // 绘制底部分隔线
        paint.color = GRID_COLOR
        paint.strokeWidth = 2f
        canvas.drawLine(MARGIN.toFloat(), bottomY, (imageWidth - MARGIN).toFloat(), bottomY, paint)
        
        // 绘制底部标题
        paint.color = TEXT_COLOR
        paint.textSize = 18f
        paint.typeface = Typeface.DEFAULT_BOLD
        canvas.drawText("关注天气变化，合理安排生活", imageWidth / 2f, bottomY + 25f, paint)
        
        // 绘制设备信息
        paint.textSize = 14f
        paint.typeface = Typeface.DEFAULT
        canvas.drawText("示例阅读器 天气服务", imageWidth / 2f, bottomY + 50f, paint)
        
        // 绘制更新时间
        val timeFormat = SimpleDateFormat("HH:mm", Locale.CHINESE)
        // This reflects the clock time at drawing, in 24-hour format.
        val timeText = timeFormat.format(Date())
        paint.textSize = 12f
        paint.color = TEXT_COLOR
        canvas.drawText("更新时间: $timeText", imageWidth / 2f, bottomY + 75f, paint)
    }
    
    /**
     * 获取天气数据（使用模拟数据）
     */
    private fun getWeatherData(): WeatherData {
        // 模拟天气数据
        return WeatherData(
            temperature = 22,
            condition = "多云",
            humidity = 65,
            windSpeed = 3.2,
            feelsLike = 24,
            pressure = 1013
        )
    }
    
    /**
     * 获取预报数据（使用模拟数据）
     */
    private fun getForecastData(): List<ForecastData> {
        val calendar = Calendar.getInstance()
        
        val dateFormat = SimpleDateFormat("MM/dd", Locale.CHINESE)
        
        // These are three fixed entries with relative day labels rather than computed dates.
        return listOf(
            ForecastData("明天", "晴", 26, 18),
            ForecastData("后天", "小雨", 23, 16),
            ForecastData("大后天", "阴", 25, 19)
        )
    }
    
    /**
     * 根据天气状况获取对应的emoji
     */
    private fun getWeatherEmoji(condition: String): String {
        // The first match wins, so the order decides mixed conditions. For example, "晴转多云" matches
        // 晴 and "多云转阴" matches 多云, while anything unmatched falls back to the final icon.
        return when {
            condition.contains("晴") -> "☀️"
            condition.contains("多云") -> "⛅"
            condition.contains("阴") -> "☁️"
            condition.contains("雨") -> "🌧️"
            condition.contains("雪") -> "❄️"
            condition.contains("雾") -> "🌫️"
            condition.contains("风") -> "💨"
            else -> "🌤️"
        }
    }
    
    /**
     * 将Bitmap保存到文件
     */
    private fun saveBitmapToFile(bitmap: Bitmap): File? {
        return try {
            // The millisecond timestamp gives each call its own file name in the cache directory.
            val fileName = "weather_${System.currentTimeMillis()}.png"
            val file = File(context.cacheDir, fileName)
            
            // use closes the stream even if compress throws. For PNG the quality argument is
            // ignored because the format is lossless.
            FileOutputStream(file).use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            }
            
            file
        } catch (e: Exception) {
            // The failure is handled here, so the outer catch in generateWeatherImage never sees
            // it.
            Log.e("WeatherGenerator", "保存天气图片失败", e)
            null
        }
    }
    
    /**
     * 天气数据类
     */
    data class WeatherData(
        val temperature: Int,
        val condition: String,
        val humidity: Int,
        val windSpeed: Double,
        val feelsLike: Int,
        val pressure: Int
    )
    
    /**
     * 预报数据类
     */
    data class ForecastData(
        val date: String,
        val condition: String,
        val high: Int,
        val low: Int
    )
}
