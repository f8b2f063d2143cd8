/*
 * Renders a fixed-layout, high-contrast usage summary image at the size of the current device
 * display profile, saves it as a PNG in app-specific external storage, and can return a
 * FileProvider URI for it. generateUsageStatsImage makes the bitmap, then drawUsageStatsContent
 * paints the header, stats, encouragement and footer in that order with one shared Paint, each
 * section setting the color and text settings it needs first. Stats come from UsageStatsManager
 * for the time since local midnight, summed per package and named through a keyword table or
 * PackageManager. An empty result or any query failure switches to fixed sample numbers. A
 * rendering or saving failure returns null instead of throwing.
 */
package com.calnolia.xtplushpaper.usage

import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri

import androidx.core.content.FileProvider

import com.calnolia.xtplushpaper.config.DeviceDisplayConfig

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class UsageStatsGenerator(private val context: Context) {
    
    companion object {
        // E-ink display optimized colors (high contrast black & white)
        private const val BACKGROUND_COLOR = Color.WHITE
        private const val HEADER_COLOR = Color.BLACK
        private const val TEXT_COLOR = Color.BLACK
        private val SUBTITLE_COLOR = Color.parseColor("#666666")
        private val ACCENT_COLOR = Color.parseColor("#333333")
        private val WARNING_COLOR = Color.parseColor("#444444")
        private val GRID_COLOR = Color.parseColor("#CCCCCC")
        
        // Layout constants
        private const val HEADER_HEIGHT = 120
        /**
         * Stats start 20px below the 120px header band; the first stats baseline is CONTENT_TOP +
         * 20 = 160.
         */
        private const val CONTENT_TOP = 140
        private const val CONTENT_HEIGHT = 520
        /**
         * Measured up from the bottom edge, so the footer divider sits at imageHeight - 140
         * whatever the profile height.
         */
        private const val BOTTOM_HEIGHT = 140
        
        // Margins
        private const val MARGIN = 20
    }

    private val imageWidth: Int
    private val imageHeight: Int
    /**
     * One Paint is shared and changed by every draw method, so each section must set color, size
     * and typeface before drawing. CENTER alignment makes drawText's x the text's horizontal
     * midpoint, which is why every text call passes imageWidth / 2f.
     */
    private val paint = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
    }
    
    /**
     * Runs once per instance, so a profile change takes effect only for a new generator; the
     * default profile is used when no current profile is returned.
     */
    init {
        val profile = DeviceDisplayConfig.getCurrentProfile(context) 
            ?: DeviceDisplayConfig.getDefaultProfile()
        imageWidth = profile.width
        imageHeight = profile.height
    }
    
    // Popular app name mapping
    private val appNamePatterns = listOf(
        // Social Media
        AppNamePattern("aweme", "抖音"),
        AppNamePattern("xhs", "小红书"),
        AppNamePattern("wechat", "微信"),
        AppNamePattern("weixin", "微信"),
        AppNamePattern("qq", "QQ"),
        AppNamePattern("weibo", "微博"),
        AppNamePattern("wework", "企业微信"),
        AppNamePattern("dingtalk", "钉钉"),
        AppNamePattern("rimet", "钉钉"),
        
        // Photo & Music
        AppNamePattern("mtxx", "美图秀秀"),
        AppNamePattern("faceu", "Faceu激萌"),
        AppNamePattern("qqmusic", "QQ音乐"),
        AppNamePattern("cloudmusic", "网易云音乐"),
        AppNamePattern("kugou", "酷狗音乐"),
        
        // Shopping
        AppNamePattern("taobao", "淘宝"),
        AppNamePattern("tmall", "天猫"),
        AppNamePattern("jingdong", "京东"),
        AppNamePattern("pinduoduo", "拼多多"),
        
        // Browsers, Payment & News
        AppNamePattern("uc", "UC浏览器"),
        AppNamePattern("mtt", "QQ浏览器"),
        AppNamePattern("baidu", "百度"),
        AppNamePattern("sogou", "搜狗浏览器"),
        AppNamePattern("alipay", "支付宝"),
        AppNamePattern("tencent.news", "腾讯新闻"),
        AppNamePattern("toutiao", "今日头条"),
        AppNamePattern("ifeng", "凤凰新闻"),
        AppNamePattern("sohu", "搜狐新闻"),
    )
    
    /**
     * keyword is matched as a substring of the lowercased package name, not as a whole segment.
     */
    private data class AppNamePattern(val keyword: String, val chineseName: String)
    
    /**
     * Any exception, including Bitmap.createBitmap rejecting a zero or negative profile width or
     * height, is printed and turned into null. The caller then gets no file.
     */
    fun generateUsageStatsImage(): File? {
        return try {
            val bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            
            // Set background
            canvas.drawColor(BACKGROUND_COLOR)
            
            // Draw usage stats content
            drawUsageStatsContent(canvas)
            
            // Save to file
            saveBitmapToFile(bitmap)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
    
    private fun drawUsageStatsContent(canvas: Canvas) {
        // Draw header
        drawHeader(canvas)
        
        // Draw usage stats
        drawUsageStats(canvas)
        
        // Draw encouragement
        drawEncouragement(canvas)
        
        // Draw bottom info
        drawBottomInfo(canvas)
    }
    
    /**
     * Fills a black band across the full width from y 0 to HEADER_HEIGHT, then draws white text on
     * it at baselines 50, 80 and 105.
     */
    private fun drawHeader(canvas: Canvas) {
        val cardX = 0
        val cardY = 0
        
        paint.color = HEADER_COLOR
        canvas.drawRect(
            cardX.toFloat(),
            cardY.toFloat(),
            imageWidth.toFloat(),
            HEADER_HEIGHT.toFloat(),
            paint
        )
        
        // App title
        paint.color = Color.WHITE
        paint.textSize = 42f
        paint.typeface = Typeface.DEFAULT_BOLD
        canvas.drawText("应用使用时长", imageWidth / 2f, 50f, paint)
        
        // Subtitle
        paint.textSize = 22f
        paint.typeface = Typeface.DEFAULT
        canvas.drawText("阅星曈 使用统计", imageWidth / 2f, 80f, paint)
        
        // Date
        val dateFormat = SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault())
        val dateStr = dateFormat.format(Date())
        paint.textSize = 18f
        canvas.drawText(dateStr, imageWidth / 2f, 105f, paint)
    }
    
    /**
     * Baselines advance by fixed steps. With four or more apps the total is at 160, the apps at
     * 200, 240, 280 and 320, and the suggestion at 380, which is still above the divider at 420.
     * Fewer apps move the suggestion up by 40px each.
     */
    private fun drawUsageStats(canvas: Canvas) {
        // Get real usage data if available, otherwise use mock data
        val usageData = getUsageStatsData()
        
        var yPos = CONTENT_TOP + 20f
        
        // Total time
        paint.color = TEXT_COLOR
        paint.textSize = 28f
        paint.typeface = Typeface.DEFAULT_BOLD
        // totalMinutes is the remainder after whole hours, so it stays within 0 to 59.
        canvas.drawText("今日总使用时长：${usageData.totalHours}小时${usageData.totalMinutes}分钟", imageWidth / 2f, yPos, paint)
        yPos += 40f
        
        // Top apps
        paint.textSize = 22f
        paint.typeface = Typeface.DEFAULT
        // Up to five apps arrive, but only indexes 0 to 3 are drawn. The first two use black and
        // the next two the darker gray.
        usageData.apps.forEachIndexed { index, app ->
            if (index < 4) {
                val timeStr = "${app.name}: ${app.hours}小时${app.minutes}分钟"
                paint.color = if (index < 2) TEXT_COLOR else ACCENT_COLOR
                canvas.drawText(timeStr, imageWidth / 2f, yPos, paint)
                yPos += 40f
            }
        }
        
        yPos += 20f
        
        // Suggestion message
        paint.color = TEXT_COLOR
        paint.textSize = 20f
        paint.typeface = Typeface.DEFAULT_BOLD
        canvas.drawText("建议：减少手机使用，多使用阅星曈电纸书阅读", imageWidth / 2f, yPos, paint)
    }
    
    private fun drawEncouragement(canvas: Canvas) {
        // CONTENT_TOP + 280 = 420. The heading baseline is at 470 and the four bullets at 500,
        // 530, 560 and 590.
        val dividerY = CONTENT_TOP + 280
        
        // Divider line
        paint.color = GRID_COLOR
        paint.strokeWidth = 2f
        canvas.drawLine(
            MARGIN.toFloat(),
            dividerY.toFloat(),
            (imageWidth - MARGIN).toFloat(),
            dividerY.toFloat(),
            paint
        )
        
        // Encouragement text
        paint.color = TEXT_COLOR
        paint.textSize = 24f
        paint.typeface = Typeface.DEFAULT_BOLD
        canvas.drawText("📚 阅星曈电纸书优势", imageWidth / 2f, dividerY + 50f, paint)
        
        val benefits = listOf(
            "护眼阅读，减少蓝光伤害",
            "专注阅读，提升学习效率",
            "长续航，随时随地阅读",
            "纸质般阅读体验"
        )
        
        benefits.forEachIndexed { index, benefit ->
            paint.color = TEXT_COLOR
            paint.textSize = 20f
            paint.typeface = Typeface.DEFAULT
            canvas.drawText("• $benefit", imageWidth / 2f, dividerY + 80f + index * 30f, paint)
        }
    }
    
    private fun drawBottomInfo(canvas: Canvas) {
        // On an 800px-high profile the divider is at 660 and the three footer lines at 695, 725
        // and 760.
        val bottomY = imageHeight - BOTTOM_HEIGHT
        
        paint.color = GRID_COLOR
        paint.strokeWidth = 2f
        canvas.drawLine(
            MARGIN.toFloat(),
            bottomY.toFloat(),
            (imageWidth - MARGIN).toFloat(),
            bottomY.toFloat(),
            paint
        )
        
        paint.color = TEXT_COLOR
        paint.textSize = 22f
        paint.typeface = Typeface.DEFAULT_BOLD
        canvas.drawText("让阅读成为习惯", imageWidth / 2f, bottomY + 35f, paint)
        
        paint.textSize = 20f
        paint.typeface = Typeface.DEFAULT
        canvas.drawText("选择阅星曈，选择健康阅读", imageWidth / 2f, bottomY + 65f, paint)
        
        paint.color = Color.parseColor("#666666")
        paint.textSize = 16f
        canvas.drawText("阅星曈 使用统计", imageWidth / 2f, bottomY + 100f, paint)
    }
    
    /**
     * Get actual usage stats data, falling back to mock data if unavailable.
     */
    private fun getUsageStatsData(): UsageData {
        // Covers local midnight until now with daily buckets. An empty list or any exception, such
        // as the service lookup or cast failing, returns the mock data instead, so callers always
        // get a UsageData.
        return try {
            val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            // Zeroing hour, minute, second and millisecond in the default time zone gives the
            // start of the current local day.
            val calendar = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            
            val usageStatsList = usageStatsManager.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY,
                calendar.timeInMillis,
                System.currentTimeMillis()
            )
            
            if (usageStatsList.isNotEmpty()) {
                processUsageStats(usageStatsList)
            } else {
                getMockUsageData()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            getMockUsageData()
        }
    }
    
    /**
     * Process real usage stats data.
     */
    private fun processUsageStats(usageStatsList: List<UsageStats>): UsageData {
        // The list can hold several buckets for one package, so foreground times are summed per
        // package in the map. Entries with zero or negative foreground time are ignored. The total
        // includes every package, not only the five kept.
        val packageManager = context.packageManager
        val appUsageMap = mutableMapOf<String, Long>()
        var totalTimeInMillis = 0L
        
        for (stats in usageStatsList) {
            val packageName = stats.packageName
            val timeInForeground = stats.totalTimeInForeground
            
            if (timeInForeground > 0) {
                appUsageMap[packageName] = (appUsageMap[packageName] ?: 0L) + timeInForeground
                totalTimeInMillis += timeInForeground
            }
        }
        
        // Seconds are truncated. For example, 8,100,000 ms gives 8,100,000 / 3,600,000 = 2 hours,
        // and the 900,000 ms remainder / 60,000 = 15 minutes.
        val totalHours = (totalTimeInMillis / TimeUnit.HOURS.toMillis(1)).toInt()
        val totalMinutes = ((totalTimeInMillis % TimeUnit.HOURS.toMillis(1)) / TimeUnit.MINUTES.toMillis(1)).toInt()
        
        // Get top 5 apps by usage
        val topApps = appUsageMap.entries
            .sortedByDescending { it.value }
            .take(5)
            .mapNotNull { (packageName, timeInMillis) ->
                try {
                    // Same hour and minute split as the totals, applied to one package's summed
                    // time.
                    val hours = (timeInMillis / TimeUnit.HOURS.toMillis(1)).toInt()
                    val minutes = ((timeInMillis % TimeUnit.HOURS.toMillis(1)) / TimeUnit.MINUTES.toMillis(1)).toInt()
                    
                    // Get app name
                    val appName = getAppName(packageName, packageManager)
                    
                    AppUsage(appName, hours, minutes)
                } catch (e: Exception) {
                    // An entry that throws while being converted is dropped, so fewer than five
                    // apps can be returned.
                    null
                }
            }
        
        return UsageData(totalHours, totalMinutes, topApps)
    }
    
    /**
     * Get app name from package name, trying pattern matching first.
     */
    private fun getAppName(packageName: String, packageManager: PackageManager): String {
        // Try pattern matching first
        findMatchingAppName(packageName)?.let { return it }
        
        // Try system package manager
        return try {
            // Reached only when no keyword matches, so a table entry always wins over the
            // installed label. A package that can't be looked up falls back to the text after its
            // last dot, or to the whole name if there is no dot.
            val appInfo = packageManager.getApplicationInfo(packageName, 0)
            val label = packageManager.getApplicationLabel(appInfo).toString()
            
            // Use last package name segment for system apps
            if (appInfo.flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM != 0) {
                // For system-flagged apps the label is discarded, so a package such as
                // "com.android.settings" shows as "settings".
                packageName.substringAfterLast(".")
            } else {
                label
            }
        } catch (e: Exception) {
            // Fallback to package name segment
            packageName.substringAfterLast(".")
        }
    }
    
    /**
     * Find matching Chinese app name using popular app pattern matching.
     */
    private fun findMatchingAppName(packageName: String): String? {
        // The table is re-sorted by keyword length on every call. The sort is stable, so keywords
        // of equal length keep their list order.
        val lowerPackage = packageName.lowercase()
        
        // Check against known patterns
        for (pattern in appNamePatterns.sortedByDescending { it.keyword.length }) {
            // The longest keyword found anywhere in the lowercased package name wins, so
            // "com.tencent.qqmusic" resolves to "QQ音乐", not to the shorter "qq".
            if (lowerPackage.contains(pattern.keyword.lowercase())) {
                return pattern.chineseName
            }
        }
        
        // No keyword matched, so getAppName goes on to the PackageManager lookup.
        return null
    }
    
    /**
     * Model for app usage statistics.
     */
    data class AppUsage(
        val name: String,
        val hours: Int,
        val minutes: Int
    )
    
    /**
     * Model for total usage data.
     */
    data class UsageData(
        val totalHours: Int,
        val totalMinutes: Int,
        val apps: List<AppUsage>
    )
    
    /**
     * Get mock usage data for demonstration purposes.
     */
    private fun getMockUsageData(): UsageData {
        /**
         * The five sample apps add up exactly to the 6 hours 30 minutes total, though only the
         * first four are drawn.
         */
        return UsageData(
            totalHours = 6,
            totalMinutes = 30,
            apps = listOf(
                AppUsage("微信", 2, 15),
                AppUsage("抖音", 1, 45),
                AppUsage("微博", 1, 20),
                AppUsage("QQ", 0, 50),
                AppUsage("浏览器", 0, 20)
            )
        )
    }
    
    private fun saveBitmapToFile(bitmap: Bitmap): File? {
        return try {
            val storageDir = File(context.getExternalFilesDir(null), "UsageStats")
            
            if (!storageDir.exists()) {
                // The result of mkdirs is not checked. If the directory can't be made, opening the
                // stream throws and the outer catch returns null.
                storageDir.mkdirs()
            }
            
            // The name has one-second resolution, so two images saved in the same second get the
            // same path and the later one overwrites the earlier.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val fileName = "usage_stats_${timeStamp}.png"
            val file = File(storageDir, fileName)
            
            // use closes the stream even if compression throws. The quality value has no effect
            // for PNG, which is lossless.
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
     * Get URI for the usage stats image
     */
    fun getUsageStatsImageUri(): Uri? {
        // Every call renders and saves a new image. The authority must match a FileProvider
        // declared by the app. If it doesn't, or the file lies outside that provider's configured
        // paths, getUriForFile throws instead of returning null.
        val imageFile = generateUsageStatsImage()
        return imageFile?.let {
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                it
            )
        }
    }
}
