/*
 * Holds the fixed settings for reaching the e-paper device (network identity, HTTP endpoints,
 * timeouts, request headers, target folders) together with helpers that build device URLs and
 * choose where a pushed file is saved on the device. The import folder paths are getters,
 * recomputed on every read from localized string resources through the application instance, with
 * hardcoded names as a fallback. The save-path helper sorts a file into a fonts, images or books
 * folder by task type, extension and metadata, in that order, and otherwise uses a folder named
 * after the current date. The device id helper prefers the device selected in DeviceManager over
 * the Android ID.
 */
package com.calnolia.xtplushpaper.config

import android.content.Context
import android.provider.Settings

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.XtPlusHPaperApplication
import com.calnolia.xtplushpaper.manager.DeviceManager
import com.calnolia.xtplushpaper.utils.Logger

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 设备配置管理
 * 集中管理设备相关的配置信息，便于统一修改和维护
 */
object DeviceConfig {
    
    private const val TAG = "DeviceConfig"
    
    // ========== 网络配置 ==========
    
    /** WiFi SSID */
    const val WIFI_SSID = "E-Paper"
    
    /** WiFi 密码 */
    const val WIFI_PASSWORD = "12345678"
    
    /** 设备IP地址 */
    const val DEVICE_IP = "192.168.3.3"
    
    /** 设备端口 */
    const val DEVICE_PORT = 80
    
    /** 设备HTTP端口 */
    const val DEVICE_HTTP_PORT = 1166

    // ========== 本地局域网配置 ==========

    /** 局域网固定域名 */
    const val DEVICE_LAN_HOST = "e-paper.local"

    /** 局域网基础URL */
    const val LAN_BASE_URL = "http://$DEVICE_LAN_HOST"

    /** 局域网设备名 */
    const val DEVICE_HOST_NAME = "e-paper"
    
    // ========== API配置 ==========
    
    /** 设备基础URL */
    const val API_BASE_URL = "http://$DEVICE_IP"
    
    /** 文件列表API */
    const val API_LIST_ENDPOINT = "/list"
    
    /** 设备状态API */
    const val API_STATUS_ENDPOINT = "/status"

    /** 设备状态(快速) API */
    const val API_STATUS_FAST_ENDPOINT = "/statusFast"
    
    /** 文件编辑API */
    const val API_EDIT_ENDPOINT = "/edit"
    
    /** 文件打开API */
    const val API_FILE_OPEN_ENDPOINT = "/fileOpen"

    /** WiFi 保存并重启 API */
    const val API_WIFI_SAVE_ENDPOINT = "/WIFISave"

    /** 重启设备 API */
    const val API_RESTART_AP_MODE_ENDPOINT = "/restartAPMode"

    /** 设置运行模式 API */
    const val API_SET_RUN_MODE_ENDPOINT = "/setRunMode"

    /** 传输运行模式 */
    const val RUN_MODE_PUSH = 14
    
    // ========== 路径配置 ==========
    
    /** 推送目标路径 */
    const val PUSH_TARGET_PATH = "/Pushed Files/"

    /** 备用推送目标路径 */
    const val PUSH_TARGET_PATH_ALT = "/push files/"

    /** 推送文件存储目录 */
    const val PUSHED_BOOKS_PATH = "/Pushed Books/"

    /** 推送图片存储目录 */
    const val PUSHED_IMAGES_PATH = "/Pushed Images/"

    /** 推送字体存储目录 */
    const val PUSHED_FONTS_PATH = "/Pushed Fonts/"

    /**
     * 获取本地化的设备目录路径
     * 从字符串资源动态获取目录名称
     */
    private fun getLocalizedDirName(stringResId: Int): String {
        // Any exception while getting the application instance or the string falls back to the
        // hardcoded name, so callers always get a non-empty folder name.
        return try {
            // 使用应用的 Application Context 获取本地化字符串
            val context = XtPlusHPaperApplication.getInstance()
            // A blank translation would make a path of just "/"; takeIf rejects it, and the
            // fallback name is used instead.
            context.getString(stringResId).takeIf { it.isNotBlank() } ?: getFallbackDirName(stringResId)
        } catch (e: Exception) {
            Logger.w(TAG, "获取设备目录名称失败，使用默认值: ${e.message}")
            getFallbackDirName(stringResId)
        }
    }
    
    /**
     * 获取默认的目录名称（备用方案）
     */
    private fun getFallbackDirName(stringResId: Int): String {
        // Fallback names are fixed Chinese strings whatever the locale; unknown resource ids get
        // the same name as the default import folder.
        return when (stringResId) {
            R.string.device_dir_book_import -> "书本_导入"
            R.string.device_dir_comic_import -> "图书漫画导入"
            R.string.device_dir_wallpaper_import -> "壁纸导入"
            R.string.device_dir_font_import -> "字体导入"
            R.string.device_dir_default_import -> "推送"
            else -> "推送"
        }
    }
    
    /** 默认睡眠时间（秒） */
    const val DEFAULT_SLEEP_TIME_SECONDS = 5
    
    // ========== 推送路径配置（分离式） ==========
    
    /** 书本推送路径 */
    val PATH_BOOK_IMPORT: String get() = "/${getLocalizedDirName(R.string.device_dir_book_import)}"
    
    /** 图书漫画推送路径 */
    val PATH_COMIC_IMPORT: String get() = "/${getLocalizedDirName(R.string.device_dir_comic_import)}"
    
    /** 壁纸推送路径 */
    val PATH_WALLPAPER_IMPORT: String get() = "/${getLocalizedDirName(R.string.device_dir_wallpaper_import)}"
    
    /** 字体推送路径 */
    val PATH_FONT_IMPORT: String get() = "/${getLocalizedDirName(R.string.device_dir_font_import)}"
   
    /** 默认推送路径 */
    val PATH_DEFAULT_IMPORT: String get() = "/${getLocalizedDirName(R.string.device_dir_default_import)}"
    
    // ========== HTTP配置 ==========
    
    /** 连接超时时间（秒） */
    const val CONNECT_TIMEOUT_SECONDS = 10L
    
    /** 读取超时时间（秒） */
    const val READ_TIMEOUT_SECONDS = 30L
    
    /** 写入超时时间（秒） */
    const val WRITE_TIMEOUT_SECONDS = 60L
    
    /** 最大重试次数 */
    const val MAX_RETRY_ATTEMPTS = 5
    
    /** 重试延迟（毫秒） */
    const val RETRY_DELAY_MS = 2000L
    
    /** LAN 探测超时时间（毫秒） */
    const val LAN_DETECTION_TIMEOUT_MS = 3000L
    
    /** 刚进入局域网发起首查的延迟（毫秒） */
    const val INITIAL_CONNECTION_DELAY_MS = 3000L

    /** 进入 App 热点前断开 WiFi 的延迟（毫秒） */
    const val APP_HOTSPOT_DISCONNECT_DELAY_MS = 3000L
    
    // ========== 请求头配置 ==========
    
    /** User-Agent */
    const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
    
    /** Accept */
    const val ACCEPT = "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8"
    
    /** Accept-Language */
    const val ACCEPT_LANGUAGE = "zh-CN,zh;q=0.9,en;q=0.8"
    
    /** Accept-Encoding */
    const val ACCEPT_ENCODING = "gzip, deflate"
    
    // ========== 验证方法 ==========
    
    /**
     * 验证是否在目标设备网络
     */
    fun isInTargetNetwork(ipAddress: String): Boolean {
        // This is a plain string prefix test with no parsing; the trailing dot in the prefix stops
        // a third octet that only begins with the same digits from matching.
        return ipAddress.startsWith("192.168.3.")
    }
    
    /**
     * 验证是否是目标设备
     */
    fun isTargetDevice(ipAddress: String): Boolean {
        // Exact string equality with DEVICE_IP, so surrounding whitespace or leading zeros make it
        // false.
        return ipAddress == DEVICE_IP
    }
    
    /**
     * 获取完整的设备URL
     */
    fun getDeviceUrl(endpoint: String = ""): String {
        // Plain concatenation: the endpoint must begin with "/" as the API_*_ENDPOINT constants
        // do, and the empty default yields the bare base URL.
        return "$API_BASE_URL$endpoint"
    }
    
    /**
     * 获取推送目标路径（按日期分隔）
     * 格式: /Pushed Files/YYYY-MM-DD/
     */
    fun getPushTargetPath(): String {
        // A new SimpleDateFormat is built per call because the class is not thread-safe; it uses
        // the device's default time zone, so the folder follows the local date.
        val currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        // The trailing slash lets the caller append a file name directly, giving PUSH_TARGET_PATH,
        // then the date folder, then the file.
        return "$PUSH_TARGET_PATH$currentDate/"
    }
    
    /**
     * 根据任务类型和元数据计算设备端保存路径
     * @param taskType 任务类型
     * @param metadata 元数据（可能包含 mode 等信息）
     * @param fileName 文件名
     * @return 设备端保存路径
     */
    fun getDeviceSavePath(taskType: String, metadata: Map<String, Any>, fileName: String): String {
        // 获取文件扩展名
        val extension = fileName.substringAfterLast('.', "").lowercase()
        
        // The first matching branch wins. A taskType of "txt" with fileName "a.ttf" goes to fonts,
        // and an "xtc" task with mode "book" goes to images because that branch comes first. The
        // extension is lowercased, so "A.JPG" matches "jpg", and a name with no dot gives an empty
        // extension, leaving only taskType and metadata to classify it.
        return when {
            // 字体文件：字体任务类型或 .bin/.ttf 扩展名
            taskType == "bin" || extension == "bin" || extension == "ttf" -> {
                // Fonts: the "bin" task type, or a .bin or .ttf extension.
                PUSHED_FONTS_PATH + fileName
            }
            
            // 图片文件：根据任务类型或扩展名判断（包括 xtc、xtch、xtcg 也视为图片格式）
            taskType in listOf("wallpaper", "wallpaper_library", "calendar", "text_to_image", "todo", "xtc", "xtch", "xtcg") ||
            extension in listOf("jpg", "jpeg", "png", "webp", "bmp", "gif", "heic", "xtc", "xtch", "xtcg") -> {
                // The xtc, xtch and xtcg formats count as images here, by task type or by
                // extension.
                PUSHED_IMAGES_PATH + fileName
            }
            
            // 书籍文件：根据任务类型、扩展名或模式判断
            metadata["mode"] == "book" || metadata["mode"] == "comic" ||
            taskType in listOf("txt", "epub", "pdf", "mobi", "doc", "docx", "comic_pdf", "comic_epub", "word_card", "xtg", "xth", "xtgxth") ||
            extension in listOf("txt", "epub", "pdf", "mobi", "doc", "docx", "xtg", "xth", "comic_pdf", "comic_epub") -> {
                // Mode matches only when the metadata value equals the String "book" or "comic";
                // the "comic_pdf" and "comic_epub" extensions match only names that literally end
                // in them. Anything not matched falls through to the dated folder.
                PUSHED_BOOKS_PATH + fileName
            }
            
            // 兜底使用按日期分隔的路径
            else -> getPushTargetPath() + fileName
        }
    }

    /**
     * 获取全局设备ID：优先使用选中的设备ID，否则使用 Android ID
     */
    fun getGlobalDeviceId(context: Context): String {
        // The lookup has three tiers: the selected device id, then the Android ID, then
        // "unknown_device".
        return try {
            val currentDeviceId = DeviceManager.getInstance(context).getCurrentDeviceId()
            if (!currentDeviceId.isNullOrBlank()) {
                Logger.d(TAG, "使用选中的设备ID: $currentDeviceId")
                // This return leaves the whole function from inside the try block.
                return currentDeviceId
            }
            // ANDROID_ID may be null, which is replaced by "unknown_device".
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?: "unknown_device"
            Logger.d(TAG, "未选中设备，使用Android ID: $androidId")
            androidId
        } catch (e: Exception) {
            // Any failure, including one inside DeviceManager, gives the same "unknown_device"
            // value as a null Android ID, so callers cannot tell the two cases apart.
            Logger.w(TAG, "获取设备ID失败，使用默认值: ${e.message}")
            "unknown_device"
        }
    }

    /**
     * 获取备用推送目标路径
     */
    fun getPushTargetPathAlt(): String {
        // Returns the constant as is, with no date folder added, unlike getPushTargetPath.
        return PUSH_TARGET_PATH_ALT
    }
    
}
