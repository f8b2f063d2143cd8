/*
 * Renders calendar pictures as PNG files sized to the device display profile, in one of two
 * layouts: a month grid, or a single-day view with a large day number. Public generate methods
 * create a bitmap, run a fixed sequence of private draw steps, save it under the app's external
 * files "Calendar" folder, and return the file. If anything throws, they return null. Every draw
 * step shares the one Paint field and sets the color, size, typeface, stroke or style it relies
 * on, so the draw steps must not run concurrently. Months follow java.util.Calendar and are
 * zero-based throughout. Only the lunar and special-day helpers take a 1-based month. The URI
 * methods regenerate the picture and expose it through FileProvider.
 */
package com.calnolia.xtplushpaper.calendar

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri

import androidx.core.content.FileProvider

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.config.DeviceDisplayConfig

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

/**
 * 日历图片生成器
 */
class CalendarGenerator(private val context: Context) {

    companion object {
        // 布局常量
        private const val MARGIN = 30
        /**
         * Height of the coloured band at the top of both layouts; CALENDAR_TOP equals it, so the
         * weekday row of the month grid begins right under the band.
         */
        private const val HEADER_HEIGHT = 180
        private const val WEEK_DAYS_HEIGHT = 50
        private const val DAY_CELL_SIZE = 80
        private const val CALENDAR_TOP = HEADER_HEIGHT
        /**
         * Vertical space for the weekday row plus six date rows. The month footer therefore starts
         * at 180 + 520 + 10 = 710 px, which needs a profile height above roughly 830 px for the
         * progress bar and caption to fit.
         */
        private const val CALENDAR_HEIGHT = 520

        // 颜色
        private const val BACKGROUND_COLOR = Color.WHITE
        private val HEADER_COLOR = Color.parseColor("#007AFF")
        private const val TEXT_COLOR = Color.BLACK
        private val WEEKEND_COLOR = Color.parseColor("#FF3B30")
        private val TODAY_COLOR = Color.parseColor("#007AFF")
        private val GRID_COLOR = Color.parseColor("#E5E5EA")
        private val SUBTITLE_COLOR = Color.parseColor("#8E8E93")
    }

    // 图片尺寸（取自当前设备配置）
    private val imageWidth: Int
    private val imageHeight: Int

    /**
     * The size is fixed once per instance from the current display profile, falling back to the
     * default profile when none is set; later profile changes need a new generator.
     */
    init {
        val profile = DeviceDisplayConfig.getCurrentProfile(context) ?: DeviceDisplayConfig.getDefaultProfile()
        imageWidth = profile.width
        imageHeight = profile.height
    }

    /**
     * Shared by every draw step. With centre alignment, the x passed to drawText is the horizontal
     * centre of the text, so imageWidth / 2f centres a line on the picture.
     */
    private val paint = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        // 字体将在实际使用中设置，这里使用默认字体
    }

    // 国际化资源
    private val weekDays = context.resources.getStringArray(R.array.calendar_week_days)
    /**
     * Indexed directly by the zero-based Calendar month, so the resource array needs 12 entries in
     * January-first order.
     */
    private val monthNames = context.resources.getStringArray(R.array.calendar_month_names)
    /**
     * Looked up by Gregorian month number in getLunarMonth; no calendar conversion happens
     * anywhere in this class.
     */
    private val lunarMonthNames = context.resources.getStringArray(R.array.calendar_lunar_months)
    private val lunarDayNames = context.resources.getStringArray(R.array.calendar_lunar_days)

    /**
     * 生成当前月份的日历图片
     */
    fun generateCurrentMonthCalendar(): File? {
        val calendar = Calendar.getInstance()
        // Calendar.MONTH is already zero-based and passes through unchanged, as generateCalendar
        // expects.
        return generateCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH))
    }

    /**
     * 生成今日日历图片（大数字视图）
     */
    fun generateTodayCalendar(): File? {
        val calendar = Calendar.getInstance()
        return generateTodayCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
    }

    /**
     * 生成下个月日历图片
     */
    fun generateNextMonthCalendar(): File? {
        val calendar = Calendar.getInstance()
        // add carries into the year: called in December, YEAR becomes the next year and MONTH
        // becomes 0 (January).
        calendar.add(Calendar.MONTH, 1)
        return generateCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH))
    }

    /**
     * 生成指定月份的日历图片
     */
    fun generateCalendar(year: Int, month: Int): File? {
        // Any failure while allocating, drawing or saving, such as an out-of-range month indexing
        // monthNames, ends in null rather than an exception to the caller.
        try {
            // ARGB_8888 uses 4 bytes per pixel, so a 480×800 profile allocates about 1.5 MB per
            // call; the bitmap is not recycled here.
            val bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            // 绘制背景
            canvas.drawColor(BACKGROUND_COLOR)

            // 绘制日历
            drawCalendar(canvas, year, month)

            // 绘制底部信息
            drawCalendarBottomInfo(canvas, year, month)

            // 保存到文件
            return saveBitmapToFile(bitmap, year, month)

        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * 生成今日日历图片（大数字视图）
     */
    fun generateTodayCalendar(year: Int, month: Int, day: Int): File? {
        try {
            val bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            // 绘制背景
            canvas.drawColor(BACKGROUND_COLOR)

            // 绘制大数字日历
            drawTodayCalendar(canvas, year, month, day)

            // 保存到文件
            return saveTodayBitmapToFile(bitmap, year, month, day)

        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    private fun drawCalendar(canvas: Canvas, year: Int, month: Int) {
        val calendar = Calendar.getInstance()
        calendar.set(year, month, 1)

        // 绘制头部区域
        drawHeader(canvas, year, month)

        // 绘制星期标题
        drawWeekDays(canvas)

        // 绘制日期网格
        drawDateGrid(canvas, year, month)
    }

    /**
     * Paint style is FILL at this point because drawDateGrid restores it after its stroke pass, so
     * the rectangle is filled, not outlined.
     */
    private fun drawHeader(canvas: Canvas, year: Int, month: Int) {
        // 绘制背景色
        paint.color = HEADER_COLOR
        canvas.drawRect(
            0f, 0f,
            imageWidth.toFloat(), HEADER_HEIGHT.toFloat(),
            paint
        )

        // 绘制年月文本
        paint.color = Color.WHITE
        paint.textSize = 42f
        paint.typeface = Typeface.DEFAULT_BOLD
        val title = context.getString(R.string.calendar_header_title, year, monthNames[month])
        canvas.drawText(
            title,
            imageWidth / 2f,
            70f,
            paint
        )

        // 绘制副标题
        paint.textSize = 20f
        paint.typeface = Typeface.DEFAULT
        val subtitle = context.getString(R.string.calendar_header_subtitle)
        canvas.drawText(
            subtitle,
            imageWidth / 2f,
            105f,
            paint
        )

        // 绘制农历信息（简单占位）
        paint.textSize = 16f
        // Converts the zero-based month to the 1-based number getLunarMonth expects.
        val lunarInfo = context.getString(R.string.calendar_lunar_prefix, getLunarMonth(month + 1))
        canvas.drawText(
            lunarInfo,
            imageWidth / 2f,
            130f,
            paint
        )
    }

    private fun drawWeekDays(canvas: Canvas) {
        // Seven equal columns between the side margins; e.g. a 480 px width gives (480 − 60) / 7 =
        // 60 px per column.
        val cellWidth = (imageWidth - MARGIN * 2) / 7f

        paint.textSize = 24f
        paint.typeface = Typeface.DEFAULT_BOLD

        weekDays.forEachIndexed { index, day ->
            val x = MARGIN + index * cellWidth + cellWidth / 2
            // The baseline sits 6 px below the middle of the 50 px row (180 + 25 + 6 = 211) so the
            // text looks vertically centred.
            val y = CALENDAR_TOP + WEEK_DAYS_HEIGHT / 2 + 6f

            // 周末使用不同颜色
            paint.color = if (index == 0 || index == 6) WEEKEND_COLOR else TEXT_COLOR
            canvas.drawText(day, x, y, paint)
        }

        // 绘制分割线
        paint.color = GRID_COLOR
        // Stroke width is set explicitly because a line's thickness comes from the shared paint
        // and an earlier step may have left another value.
        paint.strokeWidth = 2f
        canvas.drawLine(
            MARGIN.toFloat(), (CALENDAR_TOP + WEEK_DAYS_HEIGHT).toFloat(),
            (imageWidth - MARGIN).toFloat(), (CALENDAR_TOP + WEEK_DAYS_HEIGHT).toFloat(),
            paint
        )
    }

    private fun drawDateGrid(canvas: Canvas, year: Int, month: Int) {
        val calendar = Calendar.getInstance()
        calendar.set(year, month, 1)

        val cellWidth = (imageWidth - MARGIN * 2) / 7f
        // 六行日期平分星期标题下方的区域
        val cellHeight = (CALENDAR_HEIGHT - WEEK_DAYS_HEIGHT) / 6f
        // DAY_OF_WEEK runs 1 (Sunday) to 7, so this gives the number of empty leading columns; a
        // month starting on Wednesday (4) puts day 1 in column 3.
        val startDay = calendar.get(Calendar.DAY_OF_WEEK) - 1
        val daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)

        // 检查是否是当前月份
        val today = Calendar.getInstance()
        val isCurrentMonth = today.get(Calendar.YEAR) == year &&
                today.get(Calendar.MONTH) == month
        // −1 never equals a date, so other months get no highlight.
        val currentDay = if (isCurrentMonth) today.get(Calendar.DAY_OF_MONTH) else -1

        paint.textSize = 28f
        paint.typeface = Typeface.DEFAULT

        var currentDate = 1
        var row = 0

        // continue skips the leading blank cells without advancing currentDate. Example: a 31-day
        // month starting Saturday (startDay 6) puts day 1 in row 0, days 2–29 in rows 1–4 and days
        // 30–31 in row 5, which is exactly the six rows the grid draws.
        while (currentDate <= daysInMonth) {
            for (col in 0..6) {
                if (currentDate > daysInMonth) break
                if (row == 0 && col < startDay) continue

                val x = MARGIN + col * cellWidth + cellWidth / 2
                // The baseline is pushed 7 px below the cell centre; the highlight circle below is
                // drawn at y − 7, so it sits on the true centre.
                val y = CALENDAR_TOP + WEEK_DAYS_HEIGHT + row * cellHeight + cellHeight / 2 + 7

                // 绘制日期背景（如果是当天）
                if (currentDate == currentDay) {
                    paint.color = TODAY_COLOR
                    // The filled circle is drawn first and the paint is switched to white
                    // afterwards, so the number prints over the circle in white.
                    canvas.drawCircle(x, y - 7, 20f, paint)
                    paint.color = Color.WHITE
                } else {
                    // 周末使用不同颜色
                    paint.color = when (col) {
                        0, 6 -> WEEKEND_COLOR
                        else -> TEXT_COLOR
                    }
                }

                // 绘制日期数字
                canvas.drawText(currentDate.toString(), x, y, paint)

                currentDate++
            }
            row++
        }

        // 绘制网格线
        paint.color = GRID_COLOR
        paint.strokeWidth = 2f
        // Lines are stroked here; the style is reset to FILL at the end so later rectangles and
        // circles drawn with the shared paint are filled.
        paint.style = Paint.Style.STROKE

        // 竖线
        for (col in 0..7) {
            val x = MARGIN + col * cellWidth
            canvas.drawLine(
                x, (CALENDAR_TOP + WEEK_DAYS_HEIGHT).toFloat(),
                x, CALENDAR_TOP + WEEK_DAYS_HEIGHT + 6 * cellHeight,
                paint
            )
        }

        // 横线
        for (r in 0..6) {
            val y = CALENDAR_TOP + WEEK_DAYS_HEIGHT + r * cellHeight
            canvas.drawLine(
                MARGIN.toFloat(), y,
                (imageWidth - MARGIN).toFloat(), y,
                paint
            )
        }

        paint.style = Paint.Style.FILL
    }

    private fun drawCalendarBottomInfo(canvas: Canvas, year: Int, month: Int) {
        val bottomY = CALENDAR_TOP + CALENDAR_HEIGHT + 10

        // 绘制分割线
        paint.color = GRID_COLOR
        paint.strokeWidth = 2f
        canvas.drawLine(
            MARGIN.toFloat(), bottomY.toFloat(),
            (imageWidth - MARGIN).toFloat(), bottomY.toFloat(),
            paint
        )

        // 计算并显示月度统计
        val calendar = Calendar.getInstance()
        calendar.set(year, month, 1)
        val daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)

        val today = Calendar.getInstance()
        // For any month that is not the current one, past or future, the count is the whole month,
        // so the footer reads 100%.
        val currentDay = if (today.get(Calendar.YEAR) == year &&
            today.get(Calendar.MONTH) == month) {
            today.get(Calendar.DAY_OF_MONTH)
        } else daysInMonth

        paint.color = TEXT_COLOR
        paint.textSize = 20f
        paint.typeface = Typeface.DEFAULT_BOLD

        val progressText = context.getString(R.string.calendar_month_stats, daysInMonth, currentDay)
        canvas.drawText(
            progressText,
            imageWidth / 2f,
            bottomY + 30f,
            paint
        )

        // 绘制进度文字
        val percentage = (currentDay.toFloat() / daysInMonth * 100).toInt()
        val progressText2 = context.getString(R.string.calendar_progress_text, percentage)
        paint.textSize = 18f
        paint.typeface = Typeface.DEFAULT

        canvas.drawText(
            progressText2,
            imageWidth / 2f,
            bottomY + 60f,
            paint
        )

        // 绘制进度条
        val progressBarY = bottomY + 90f
        // The bar is inset 30 px inside each margin; a 480 px width gives 480 − 60 − 60 = 360 px.
        val progressBarWidth = imageWidth - MARGIN * 2 - 60f

        // 进度条背景
        paint.color = GRID_COLOR
        canvas.drawRect(
            MARGIN + 30f, progressBarY,
            MARGIN + 30f + progressBarWidth, progressBarY + 8f,
            paint
        )

        // 进度条填充
        paint.color = HEADER_COLOR
        // The fill length scales with the truncated percentage, so 48% of 360 px fills 172.8 px.
        canvas.drawRect(
            MARGIN + 30f, progressBarY,
            MARGIN + 30f + (progressBarWidth * percentage / 100f), progressBarY + 8f,
            paint
        )

        // 绘制月度标题
        paint.color = SUBTITLE_COLOR
        paint.textSize = 16f

        canvas.drawText(
            context.getString(R.string.calendar_monthly_title),
            imageWidth / 2f,
            bottomY + 120f,
            paint
        )
    }

    private fun drawTodayCalendar(canvas: Canvas, year: Int, month: Int, day: Int) {
        val calendar = Calendar.getInstance()
        calendar.set(year, month, day)

        // 绘制头部区域（大数字）
        drawTodayHeader(canvas, year, month, day)

        // 绘制日期信息
        drawTodayDateInfo(canvas, year, month, day)

        // 绘制周信息
        drawTodayWeekInfo(canvas, year, month, day)

        // 绘制装饰元素
        drawTodayDecorations(canvas)
    }

    /**
     * The 120 px day number has its baseline at y = 120, inside the 180 px band, with the month
     * and year line below it at 160.
     */
    private fun drawTodayHeader(canvas: Canvas, year: Int, month: Int, day: Int) {
        // 绘制背景色
        paint.color = HEADER_COLOR
        canvas.drawRect(
            0f, 0f,
            imageWidth.toFloat(), HEADER_HEIGHT.toFloat(),
            paint
        )

        // 绘制大数字
        paint.color = Color.WHITE
        paint.textSize = 120f
        paint.typeface = Typeface.DEFAULT_BOLD
        canvas.drawText(
            day.toString(),
            imageWidth / 2f,
            120f,
            paint
        )

        // 绘制月份年份
        paint.textSize = 32f
        paint.typeface = Typeface.DEFAULT
        val monthYearStr = context.getString(R.string.calendar_month_year, year, monthNames[month])
        canvas.drawText(
            monthYearStr,
            imageWidth / 2f,
            160f,
            paint
        )
    }

    private fun drawTodayDateInfo(canvas: Canvas, year: Int, month: Int, day: Int) {
        val calendar = Calendar.getInstance()
        calendar.set(year, month, day)

        val contentTop = HEADER_HEIGHT + 20

        // 绘制星期
        paint.color = TEXT_COLOR
        paint.textSize = 48f
        paint.typeface = Typeface.DEFAULT_BOLD

        // Gives an index from 0 (Sunday) to 6, so weekDays must hold at least seven entries.
        val weekDayIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1
        val weekDayStr = context.getString(R.string.calendar_weekday_label, weekDays[weekDayIndex])
        canvas.drawText(
            weekDayStr,
            imageWidth / 2f,
            contentTop + 50f,
            paint
        )

        // 绘制农历信息
        paint.textSize = 28f
        paint.typeface = Typeface.DEFAULT

        // Uses the Gregorian day of the month as the index into the lunar day names.
        val lunarDay = getLunarDay(day)
        val lunarInfo = context.getString(R.string.calendar_lunar_day, getLunarMonth(month + 1), lunarDay)
        canvas.drawText(
            lunarInfo,
            imageWidth / 2f,
            contentTop + 100f,
            paint
        )

        // 绘制节日或纪念日
        val specialDay = getSpecialDay(month + 1, day)
        if (specialDay.isNotEmpty()) {
            paint.color = WEEKEND_COLOR
            paint.textSize = 26f
            canvas.drawText(
                specialDay,
                imageWidth / 2f,
                contentTop + 140f,
                paint
            )
        }
    }

    private fun drawTodayWeekInfo(canvas: Canvas, year: Int, month: Int, day: Int) {
        val calendar = Calendar.getInstance()
        calendar.set(year, month, day)

        // Starts the text block 160 px below the band, so its three lines fall at 420, 455 and 490
        // px.
        val infoTop = HEADER_HEIGHT + 160

        // 绘制周信息
        paint.color = SUBTITLE_COLOR
        paint.textSize = 24f
        paint.typeface = Typeface.DEFAULT

        // 计算本周是全年第几周
        val weekOfYear = calendar.get(Calendar.WEEK_OF_YEAR)
        val weekInfo = context.getString(R.string.calendar_week_index, weekOfYear)
        canvas.drawText(
            weekInfo,
            imageWidth / 2f,
            infoTop + 80f,
            paint
        )

        // 绘制年度进度
        val dayOfYear = calendar.get(Calendar.DAY_OF_YEAR)
        // Leap-year check on the given year. Example: day 60 of 2024 gives 60 / 366 × 100 = 16.39,
        // shown as 16%.
        val daysInYear = GregorianCalendar().isLeapYear(year).let { if (it) 366 else 365 }
        val yearProgress = (dayOfYear.toFloat() / daysInYear * 100).toInt()

        val yearProgressText = context.getString(R.string.calendar_year_progress, yearProgress)
        canvas.drawText(
            yearProgressText,
            imageWidth / 2f,
            infoTop + 115f,
            paint
        )

        // 绘制月度进度
        val daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        // Truncated like the other percentages; day 15 of a 30-day month gives 50, and the last
        // day always gives 100.
        val monthProgress = (calendar.get(Calendar.DAY_OF_MONTH).toFloat() / daysInMonth * 100).toInt()

        val monthProgressText = context.getString(R.string.calendar_month_progress_text, monthProgress)
        canvas.drawText(
            monthProgressText,
            imageWidth / 2f,
            infoTop + 150f,
            paint
        )
    }

    private fun drawTodayDecorations(canvas: Canvas) {
        paint.color = SUBTITLE_COLOR
        paint.textSize = 18f
        paint.typeface = Typeface.DEFAULT

        // 绘制底部信息
        val bottomY = HEADER_HEIGHT + 360

        canvas.drawText(
            context.getString(R.string.calendar_today_title),
            imageWidth / 2f,
            bottomY + 10f,
            paint
        )

        // Shows the moment of generation, which need not match the year, month and day the picture
        // was drawn for.
        val currentTime = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date())
        canvas.drawText(
            currentTime,
            imageWidth / 2f,
            bottomY + 35f,
            paint
        )

        // 绘制网格装饰线
        paint.color = GRID_COLOR
        paint.strokeWidth = 1f

        // 水平装饰线
        canvas.drawLine(
            50f, bottomY + 60f,
            (imageWidth - 50).toFloat(), bottomY + 60f,
            paint
        )

        // 绘制宜忌文字
        paint.color = TEXT_COLOR
        paint.textSize = 20f
        val yijiText = context.getString(R.string.calendar_yiji_text)
        canvas.drawText(
            yijiText,
            imageWidth / 2f,
            bottomY + 90f,
            paint
        )
    }

    // 简单的农历转换（占位实现）
    private fun getLunarMonth(month: Int): String {
        // Any month outside 1..array size falls back to the default string rather than throwing.
        return if (month in 1..lunarMonthNames.size) {
            lunarMonthNames[month - 1]
        } else {
            context.getString(R.string.calendar_lunar_month_default)
        }
    }

    private fun getLunarDay(day: Int): String {
        // A day past the array's length, e.g. day 31 with 30 names, gets the reset string instead
        // of an index error.
        return if (day in 1..lunarDayNames.size) {
            lunarDayNames[day - 1]
        } else {
            context.getString(R.string.calendar_lunar_day_reset)
        }
    }

    private fun getSpecialDay(month: Int, day: Int): String {
        // Only the first configured locale counts, and only zh-CN gets special days; every other
        // locale gets an empty string.
        val locale = context.resources.configuration.locales[0]
        if (locale.language != "zh" || locale.country != "CN") {
            return ""
        }
        val specialDays = mapOf(
            "1-1" to R.string.calendar_holiday_new_year,
            "2-14" to R.string.calendar_holiday_valentine,
            "3-8" to R.string.calendar_holiday_womens_day,
            "3-12" to R.string.calendar_holiday_tree,
            "4-1" to R.string.calendar_holiday_april_fools,
            "5-1" to R.string.calendar_holiday_labour,
            "5-4" to R.string.calendar_holiday_youth,
            "6-1" to R.string.calendar_holiday_children,
            "7-1" to R.string.calendar_holiday_party,
            "8-1" to R.string.calendar_holiday_army,
            "9-10" to R.string.calendar_holiday_teacher,
            "10-1" to R.string.calendar_holiday_national,
            "12-25" to R.string.calendar_holiday_christmas
        )
        // The key uses unpadded numbers, e.g. March 8 → "3-8", matching the map keys.
        val key = "${month}-${day}"
        return specialDays[key]?.let { context.getString(it) } ?: ""
    }

    private fun saveBitmapToFile(bitmap: Bitmap, year: Int, month: Int): File? {
        return try {
            // The folder sits under the app-specific external files directory; mkdirs also creates
            // missing parent folders.
            val directory = File(context.getExternalFilesDir(null), "Calendar")
            if (!directory.exists()) {
                directory.mkdirs()
            }

            // Zero-based month to a two-digit string: month 2 becomes "03". A month outside 0..11
            // throws, and the catch below returns null.
            val monthStr = arrayOf("01", "02", "03", "04", "05", "06",
                "07", "08", "09", "10", "11", "12")[month]
            // The name depends only on the month string and the resource format; year is not
            // passed in, and FileOutputStream replaces an existing file of the same name.
            val fileName = context.getString(R.string.calendar_filename_format, monthStr)
            val file = File(directory, fileName)

            // use closes the stream even if compress throws. PNG is lossless, so the quality
            // argument has no effect.
            FileOutputStream(file).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                fos.flush()
            }

            file
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun saveTodayBitmapToFile(bitmap: Bitmap, year: Int, month: Int, day: Int): File? {
        return try {
            val directory = File(context.getExternalFilesDir(null), "Calendar")
            if (!directory.exists()) {
                directory.mkdirs()
            }

            val monthStr = arrayOf("01", "02", "03", "04", "05", "06",
                "07", "08", "09", "10", "11", "12")[month]
            // Pads to two digits; day 5 becomes "05".
            val dayStr = String.format("%02d", day)
            // Produces names like today_calendar_2024_03_05.png, so each date gets its own file.
            val fileName = "today_calendar_${year}_${monthStr}_${dayStr}.png"
            val file = File(directory, fileName)

            FileOutputStream(file).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                fos.flush()
            }

            file
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 获取日历图片的URI
     */
    fun getCalendarImageUri(year: Int, month: Int): Uri? {
        // Regenerates and rewrites the image on every call before building the URI; a null file
        // yields a null URI.
        val file = generateCalendar(year, month)
        return file?.let {
            // The authority has to match a FileProvider declared for this package, and the file
            // has to lie under a path that provider shares.
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                it
            )
        }
    }

    /**
     * 获取今日日历图片的URI
     */
    fun getTodayCalendarImageUri(year: Int, month: Int, day: Int): Uri? {
        val file = generateTodayCalendar(year, month, day)
        return file?.let {
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                it
            )
        }
    }
}
