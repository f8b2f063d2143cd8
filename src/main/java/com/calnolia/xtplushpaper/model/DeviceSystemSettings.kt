/*
 * Holds the device's system settings as plain integers and strings, and turns each one into a
 * Chinese label for display. It also converts the whole set to and from JSON text. toJsonString
 * writes readNight as a JSON boolean and the page-turn interval under the key zdfy_second.
 * fromJsonString reads those same keys back. Any key missing from the input falls back to the
 * constructor's own default.
 */
package com.calnolia.xtplushpaper.model

import org.json.JSONObject

/**
 * 设备系统设置
 */
data class DeviceSystemSettings(
    val language: Int = 0,           // 语言代码
    val sdFrequency: Int = 1,        // SD卡频率 (MHz)
    val sleepTime: Int = 0,          // 休眠时间 (分钟)
    val shutdownTime: Int = 0,       // 关机时间 (分钟)
    val wallpaperMode: Int = 1,      // 壁纸模式
    val readProgress: Int = 0,       // 阅读进度 (0或1)
    val onTime: Int = 0,             // 启动时间 (十分之一秒)
    val readNight: Int = 0,          // 夜间阅读模式 (0或1)
    val zdfySecond: Int = 0,         // 自动翻页间隔 (秒)
    val sleepImage: String = "",     // 睡眠图片
    val readFont: String = ""        // 阅读字体
) {

    /**
     * 获取语言显示名称
     */
    fun getLanguageDisplayName(): String {
        // Codes outside 0 to 3, including negative ones, get the unknown-language label rather
        // than an error.
        return when (language) {
            0 -> "简体中文"
            1 -> "English"
            2 -> "繁體中文"
            3 -> "日本語"
            else -> "未知语言"
        }
    }

    /**
     * 获取夜间阅读模式显示文本
     */
    fun getReadNightDisplayText(): String {
        // Only the value 1 counts as on, so 2 or a negative value shows as off, the same as 0.
        return if (readNight == 1) "开启" else "关闭"
    }

    /**
     * 获取阅读进度显示文本
     */
    fun getReadProgressDisplayText(): String {
        return if (readProgress == 1) "开启" else "关闭"
    }

    /**
     * 获取壁纸模式显示文本
     */
    fun getWallpaperModeDisplayText(): String {
        // Wallpaper codes start at 1, so 0 or anything above 3 gets the unknown-mode label.
        return when (wallpaperMode) {
            1 -> "自定义壁纸"
            2 -> "EPUB封面"
            3 -> "按键说明"
            else -> "未知模式"
        }
    }

    /**
     * 获取SD卡频率显示文本
     */
    fun getSdFrequencyDisplayText(): String {
        return "${sdFrequency}MHz"
    }

    /**
     * 获取休眠时间显示文本
     */
    fun getSleepTimeDisplayText(): String {
        // Values of 60 or more split into hours and leftover minutes: 90 gives 1小时30分钟, and 120
        // gives 2小时0分钟 with the zero kept.
        return when {
            sleepTime == 0 -> "不自动休眠"
            sleepTime < 60 -> "${sleepTime}分钟"
            else -> "${sleepTime / 60}小时${sleepTime % 60}分钟"
        }
    }

    /**
     * 获取关机时间显示文本
     */
    fun getShutdownTimeDisplayText(): String {
        // This uses the same split as the sleep time, with 0 meaning no automatic shutdown.
        return when {
            shutdownTime == 0 -> "不自动关机"
            shutdownTime < 60 -> "${shutdownTime}分钟"
            else -> "${shutdownTime / 60}小时${shutdownTime % 60}分钟"
        }
    }

    /**
     * 获取启动时间显示文本
     */
    fun getOnTimeDisplayText(): String {
        // onTime is in tenths of a second and is divided by a Double, so 25 shows as 2.5秒 and 30
        // as 3.0秒.
        return "${onTime / 10.0}秒"
    }

    /**
     * 获取自动翻页时间显示文本
     */
    fun getZdfySecondDisplayText(): String {
        // Each branch uses integer division, so remainders are dropped: 90 shows as 1分钟 and 5400
        // as 1小时.
        return when {
            zdfySecond == 0 -> "关闭自动翻页"
            zdfySecond < 60 -> "${zdfySecond}秒"
            zdfySecond < 3600 -> "${zdfySecond / 60}分钟"
            else -> "${zdfySecond / 3600}小时"
        }
    }

    /**
     * 获取阅读字体显示文本
     */
    fun getReadFontDisplayText(): String {
        // A whitespace-only font name also counts as blank and shows the default label.
        return if (readFont.isBlank()) "默认字体" else readFont
    }

    /**
     * 获取睡眠图片显示文本
     */
    fun getSleepImageDisplayText(): String {
        return if (sleepImage.isBlank()) "默认壁纸" else sleepImage
    }

    /**
     * 转换为JSON格式字符串
     * @return JSON格式的设置字符串
     */
    fun toJsonString(): String {
        // The JSON is built by a string template, and only backslashes and double quotes are
        // escaped in the two string fields. Backslashes are replaced first so that the ones added
        // before quotes are not doubled again.
        return """
        {
            "language": $language,
            "sdFrequency": $sdFrequency,
            "sleepTime": $sleepTime,
            "shutdownTime": $shutdownTime,
            "wallpaperMode": $wallpaperMode,
            "readProgress": $readProgress,
            "onTime": $onTime,
            "readNight": ${if (readNight == 1) "true" else "false"},
            "zdfy_second": $zdfySecond,
            "sleepImage": "${sleepImage.replace("\\", "\\\\").replace("\"", "\\\"")}",
            "readFont": "${readFont.replace("\\", "\\\\").replace("\"", "\\\"")}"
        }
        """.trimIndent()
    }

    companion object {
        /**
         * 从JSON格式字符串转换为 DeviceSystemSettings 对象
         * @param jsonString JSON格式的设置字符串
         * @return 解析后的 DeviceSystemSettings 对象，解析失败时返回null
         */
        fun fromJsonString(jsonString: String): DeviceSystemSettings? {
            return try {
                val jsonObject = JSONObject(jsonString)

                // 直接从JSON对象中解析各字段
                DeviceSystemSettings(
                    language = jsonObject.optInt("language", 0),
                    sdFrequency = jsonObject.optInt("sdFrequency", 1),
                    sleepTime = jsonObject.optInt("sleepTime", 0),
                    shutdownTime = jsonObject.optInt("shutdownTime", 0),
                    wallpaperMode = jsonObject.optInt("wallpaperMode", 1),
                    readProgress = jsonObject.optInt("readProgress", 0),
                    onTime = jsonObject.optInt("onTime", 0),
                    readNight = when {
                        // readNight may arrive as a boolean or a number. A boolean maps to 1 or 0,
                        // and any other type goes through optInt, which yields 0 when the value
                        // cannot be read as a number.
                        jsonObject.has("readNight") -> {
                            when (val readNightValue = jsonObject.get("readNight")) {
                                is Boolean -> if (readNightValue) 1 else 0
                                else -> jsonObject.optInt("readNight", 0)
                            }
                        }
                        else -> 0
                    },
                    zdfySecond = jsonObject.optInt("zdfy_second", 0),
                    sleepImage = jsonObject.optString("sleepImage", ""),
                    readFont = jsonObject.optString("readFont", "")
                )
            } catch (e: Exception) {
                // Any parse failure, such as malformed JSON, returns null instead of a partly
                // filled object, so callers must handle null.
                null
            }
        }

        /**
         * 创建默认的 DeviceSystemSettings 对象
         * @return 默认设置对象
         */
        fun createDefault(): DeviceSystemSettings {
            // This is the same as calling the constructor with no arguments, so every field takes
            // its declared default.
            return DeviceSystemSettings()
        }
    }
}
