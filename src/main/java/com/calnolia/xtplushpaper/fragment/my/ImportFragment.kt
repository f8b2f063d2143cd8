package com.calnolia.xtplushpaper.fragment.my

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.calnolia.xtplushpaper.CloudTaskFramework
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseServiceFragment
import com.calnolia.xtplushpaper.calendar.CalendarGenerator
import com.calnolia.xtplushpaper.download.FileDownloader
import com.calnolia.xtplushpaper.import_.AudioImportHandler
import com.calnolia.xtplushpaper.import_.ClipboardImportHandler
import com.calnolia.xtplushpaper.import_.FileImportHandlerV2
import com.calnolia.xtplushpaper.import_.ImageImportHandlerV2
import com.calnolia.xtplushpaper.import_.UrlImportHandler
import com.calnolia.xtplushpaper.import_.XtgXthImportHandler
import com.calnolia.xtplushpaper.manager.BookmarkCache
import com.calnolia.xtplushpaper.manager.DownloadedFileManager
import com.calnolia.xtplushpaper.manager.PushModeHintManager
import com.calnolia.xtplushpaper.manager.ReadingStatsCache
import com.calnolia.xtplushpaper.manager.SensitiveWordManager
import com.calnolia.xtplushpaper.quote.QuoteGenerator
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.usage.UsageStatsGenerator
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.wallpaper.WallpaperFormatPreference
import com.calnolia.xtplushpaper.weather.WeatherGenerator
import com.calnolia.xtplushpaper.wifi.WiFiManager
import com.calnolia.xtplushpaper.wordcard.WordCardGenerator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ImportFragment : BaseServiceFragment() {

    // 视图控件
    private lateinit var accountInfoCard: LinearLayout
    private lateinit var badgeClipboard: TextView
    private lateinit var badgeComicImport: TextView
    private lateinit var badgeFontImport: TextView
    private lateinit var badgeTodo: TextView
    private lateinit var badgeUrlImport: TextView
    private lateinit var badgeWordCard: TextView
    private lateinit var btnBookmarks: LinearLayout
    private lateinit var btnDeviceFileManager: LinearLayout
    private lateinit var btnDeviceSystemSettings: LinearLayout
    private lateinit var btnGenerateCalendar: LinearLayout
    private lateinit var btnGenerateQuote: LinearLayout
    private lateinit var btnGenerateTodayCalendar: LinearLayout
    private lateinit var btnGenerateUsageStats: LinearLayout
    private lateinit var btnGenerateWeather: LinearLayout
    private lateinit var btnGenerateWordCard: LinearLayout
    private lateinit var btnImportFromAlbum: LinearLayout
    private lateinit var btnImportFromAudio: LinearLayout
    private lateinit var btnImportFromCamera: LinearLayout
    private lateinit var btnImportFromClipboard: LinearLayout
    private lateinit var btnImportFromFile: LinearLayout
    private lateinit var btnImportFromLink: LinearLayout
    private lateinit var btnImportHistory: LinearLayout
    private lateinit var btnImportWorkCard: LinearLayout
    private lateinit var btnReadingProgress: LinearLayout
    private lateinit var btnTaskManager: LinearLayout
    private lateinit var btnTextToImage: LinearLayout
    private lateinit var btnTransferHistory: LinearLayout
    private lateinit var btnWallpaperLibrary: LinearLayout
    private lateinit var ivRegionIcon: ImageView
    private lateinit var readingStatsContainer: LinearLayout
    private lateinit var tvAccountChevron: TextView
    private lateinit var tvAvatar: TextView
    private lateinit var tvEmail: TextView
    private lateinit var tvFileImportSubtitle: TextView
    private lateinit var tvTimeBadge: TextView
    private lateinit var tvTotalBooks: TextView
    private lateinit var tvTotalReadTime: TextView
    private lateinit var tvUsername: TextView
    private lateinit var tvVipBadge: TextView

    // ✅ 导入处理器实例
    private lateinit var urlImportHandler: UrlImportHandler
    private lateinit var imageImportHandlerV2: ImageImportHandlerV2
    private lateinit var clipboardImportHandler: ClipboardImportHandler
    private lateinit var fileImportHandlerV2: FileImportHandlerV2
    private lateinit var audioImportHandler: AudioImportHandler
    private lateinit var xtgXthImportHandler: XtgXthImportHandler
    private lateinit var fileDownloader: FileDownloader
    private lateinit var fileManager: DownloadedFileManager

    // ✅ 图片选择器相关
    private var imagePickerLauncher: ActivityResultLauncher<Intent>? = null
    private var imageCropLauncher: ActivityResultLauncher<Intent>? = null

    // ✅ 文件选择器相关
    private var filePickerLauncher: ActivityResultLauncher<Intent>? = null
    private var audioPickerLauncher: ActivityResultLauncher<Intent>? = null
    private var isComicImportMode = false
    private var isSelectingFontFile = false

    // ✅ WiFi管理器实例
    private lateinit var wifiManager: WiFiManager

    // ✅ 阅读统计缓存
    private lateinit var readingStatsCache: ReadingStatsCache

    // ✅ 相机相关
    private var cameraLauncher: ActivityResultLauncher<Intent>? = null
    private var cameraImageUri: android.net.Uri? = null

    // ✅ 书签缓存
    private lateinit var bookmarkCache: BookmarkCache

    // ✅ 壁纸格式偏好
    private lateinit var wallpaperFormatPreference: WallpaperFormatPreference

    // ✅ 日历生成器
    private lateinit var calendarGenerator: CalendarGenerator

    // ✅ 用量统计生成器
    private lateinit var usageStatsGenerator: UsageStatsGenerator

    // ✅ 金句生成器
    private lateinit var quoteGenerator: QuoteGenerator

    // ✅ 天气生成器
    private lateinit var weatherGenerator: WeatherGenerator

    // ✅ 问答卡片生成器
    internal lateinit var wordCardGenerator: WordCardGenerator

    // 打开文件管理器时的任务与进度对话框
    private var fileManagerOpeningJob: Job? = null
    private var fileManagerOpeningProgressDialog: AlertDialog? = null

    private var pendingSharedFileUri: Uri? = null
    private val quotaJobs = mutableListOf<Job>()

    /**
     * Returns null when the fragment has no context; callers treat null as "skip this step" rather
     * than failing.
     */
    private fun ctxOrNull() = safeContext()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_import, container, false)
    }

    /**
     * 按需显示推送模式提示，并交由提示管理器执行 action
     */
    private fun showPushModeHintThen(action: () -> Unit) {
        PushModeHintManager.maybeShowHint(this, action)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initServices runs first so the handlers and caches exist before the later setup steps.
        // setupClickListeners comes last, after every picker and generator has been initialized.
        initServices()
        initViews(view)
        initImagePicker()
        initImageCrop()
        initFilePicker()
        initAudioPicker()
        initCamera()
        initFileManagerScan()
        initCalendarGenerator()
        initUsageStatsGenerator()
        initQuoteGenerator()
        initWeatherGenerator()
        initWordCardGenerator()

        setupClickListeners()

        // ✅ 在后台刷新 SensitiveWordManager
        lifecycleScope.launch(Dispatchers.IO) {
            SensitiveWordManager.getInstance(requireContext()).refreshIfNeeded()
        }

    }

    /**
     * ✅ 服务连接成功回调
     * 🔑 关键：将BackgroundService注入到所有已初始化的导入Handler中
     */
    override fun onServiceConnected(service: UnifiedBackgroundService) {
        super.onServiceConnected(service)

        Logger.d(
            getFragmentTag(),
            "✅ ${getString(R.string.import_service_connected)}"
        )

        // 将服务注入到所有导入Handler
        if (::urlImportHandler.isInitialized) urlImportHandler.setBackgroundService(service)
        if (::imageImportHandlerV2.isInitialized) imageImportHandlerV2.setBackgroundService(service)
        if (::clipboardImportHandler.isInitialized) clipboardImportHandler.setBackgroundService(service)
        if (::fileImportHandlerV2.isInitialized) fileImportHandlerV2.setBackgroundService(service)
        if (::audioImportHandler.isInitialized) audioImportHandler.setBackgroundService(service)
        if (::xtgXthImportHandler.isInitialized) xtgXthImportHandler.setBackgroundService(service)

        // The handler injection above does not need a context. Only the CloudTaskFramework step
        // needs one, so a detached fragment skips just that step and the handlers keep the
        // service.
        val applicationContext = context?.applicationContext
        if (applicationContext == null) {
            Logger.w(
                getFragmentTag(),
                "Fragment context为空，跳过CloudTaskFramework注入"
            )
            return
        }

        // 🔑 关键：将服务注入到CloudTaskFramework
        CloudTaskFramework.getInstance(applicationContext).setBackgroundService(service)
    }

    /**
     * 初始化服务
     */
    private fun initServices() {
        val ctx = ctxOrNull() ?: run {
            Logger.w(getFragmentTag(), "Fragment未附着，跳过服务初始化")
            return
        }
        // All six import handlers share this one FileDownloader and DownloadedFileManager, so both
        // must be created before any handler below.
        fileDownloader = FileDownloader(ctx)
        fileManager = DownloadedFileManager(ctx)
        wifiManager = WiFiManager.getInstance(ctx)
        readingStatsCache = ReadingStatsCache(ctx)
        bookmarkCache = BookmarkCache(ctx)
        urlImportHandler = UrlImportHandler(ctx, fileDownloader, fileManager)  // ✅ 初始化URL导入处理器
        imageImportHandlerV2 = ImageImportHandlerV2(ctx, fileDownloader, fileManager)  // ✅ 初始化图片导入处理器
        clipboardImportHandler = ClipboardImportHandler(ctx, fileDownloader, fileManager)  // ✅ 初始化剪贴板导入处理器
        fileImportHandlerV2 = FileImportHandlerV2(ctx, fileDownloader, fileManager)  // ✅ 初始化文件导入处理器
        audioImportHandler = AudioImportHandler(ctx, fileDownloader, fileManager)  // ✅ 初始化音频导入处理器
        xtgXthImportHandler = XtgXthImportHandler(ctx, fileDownloader, fileManager)  // ✅ 初始化XTG/XTH直接导入处理器
    }
}
