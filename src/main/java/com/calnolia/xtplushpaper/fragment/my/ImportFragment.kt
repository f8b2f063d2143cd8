/*
 * Runs the import screen. It shows an account card with masked user details, reading totals from a
 * local cache, and entry rows that each pass a login check and PushModeHintManager before handing
 * this fragment to an action object. Book, comic and font selection share filePickerLauncher:
 * openers set isComicImportMode or isSelectingFontFile first, and the result callback reads and
 * resets them to pick the validation and import path. Content passed in by the Activity goes
 * through the start*Import methods, which either buffer the Uri until the view is STARTED or post
 * the work after a short delay. Handlers built in initServices receive UnifiedBackgroundService in
 * onServiceConnected.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.app.Activity
import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.calnolia.xtplushpaper.CloudTaskFramework
import com.calnolia.xtplushpaper.MainActivity
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.api.ReadingProgressItem
import com.calnolia.xtplushpaper.auth.LoginActivity
import com.calnolia.xtplushpaper.base.BaseServiceFragment
import com.calnolia.xtplushpaper.calendar.CalendarGenerator
import com.calnolia.xtplushpaper.crop.ImageCropActivity
import com.calnolia.xtplushpaper.data.QuotaStatus
import com.calnolia.xtplushpaper.download.FileDownloader
import com.calnolia.xtplushpaper.fragment.wallpaper.TextToImageFragment
import com.calnolia.xtplushpaper.fragment.wallpaper.WallpaperLibraryFragment
import com.calnolia.xtplushpaper.import_.AudioImportHandler
import com.calnolia.xtplushpaper.import_.ClipboardImportHandler
import com.calnolia.xtplushpaper.import_.FileImportHandlerV2
import com.calnolia.xtplushpaper.import_.ImageImportHandlerV2
import com.calnolia.xtplushpaper.import_.UrlImportHandler
import com.calnolia.xtplushpaper.import_.XtgXthImportHandler
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.manager.BookmarkCache
import com.calnolia.xtplushpaper.manager.DownloadedFileManager
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.manager.PushModeHintManager
import com.calnolia.xtplushpaper.manager.QuotaManager
import com.calnolia.xtplushpaper.manager.ReadingStatsCache
import com.calnolia.xtplushpaper.manager.RegionSelectionManager
import com.calnolia.xtplushpaper.manager.SensitiveWordManager
import com.calnolia.xtplushpaper.manager.TaskQueueManager
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.privacy.PrivacyPolicyActivity
import com.calnolia.xtplushpaper.quote.QuoteGenerator
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.service.WiFiState
import com.calnolia.xtplushpaper.usage.UsageStatsGenerator
import com.calnolia.xtplushpaper.utils.ActionSheetDialog
import com.calnolia.xtplushpaper.utils.FileNameUtils
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.PhotoSaveUtil
import com.calnolia.xtplushpaper.utils.TimeFormatUtils
import com.calnolia.xtplushpaper.utils.UsageStatsPermissionHelper
import com.calnolia.xtplushpaper.wallpaper.WallpaperFormatPreference
import com.calnolia.xtplushpaper.weather.WeatherGenerator
import com.calnolia.xtplushpaper.wifi.WiFiManager
import com.calnolia.xtplushpaper.wordcard.WordCardGenerator
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 导入页面Fragment
 * 负责展示阅读统计信息
 */
class ImportFragment : BaseServiceFragment() {

    // 视图控件
    private lateinit var accountInfoCard: LinearLayout
    /**
     * Quota badges beside the import rows. initQuotaIndicators binds them and hides every one
     * except the comic badge, which it feeds from a QuotaManager flow through updateQuotaBadge.
     */
    private lateinit var badgeClipboard: TextView
    private lateinit var badgeComicImport: TextView
    private lateinit var badgeFontImport: TextView
    private lateinit var badgeTodo: TextView
    private lateinit var badgeUrlImport: TextView
    private lateinit var badgeWordCard: TextView
    /**
     * Entry rows bound in initViews. updateConnectionDependentViews shows or hides the device file
     * manager, device settings, bookmark and transfer history rows by connection mode, so these
     * must be bound before its first run at the end of initViews.
     */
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
    /**
     * btnReadingProgress is not a separate view: initViews assigns it the same
     * readingStatsContainer, so hiding the container in cloud mode hides this entry too.
     */
    private lateinit var btnReadingProgress: LinearLayout
    private lateinit var btnTaskManager: LinearLayout
    private lateinit var btnTextToImage: LinearLayout
    private lateinit var btnTransferHistory: LinearLayout
    private lateinit var btnWallpaperLibrary: LinearLayout
    /**
     * Region marker next to the account name. updateRegionIcon switches it between two drawables
     * or hides it, at view creation and on every resume.
     */
    private lateinit var ivRegionIcon: ImageView
    private lateinit var readingStatsContainer: LinearLayout
    private lateinit var tvAccountChevron: TextView
    private lateinit var tvAvatar: TextView
    private lateinit var tvEmail: TextView
    private lateinit var tvFileImportSubtitle: TextView
    private lateinit var tvTimeBadge: TextView
    /**
     * Totals labels written by loadReadingStats, loadReadingStatsWithConnection,
     * calculateAndDisplayStats and showDefaultReadingStats. All of these assume initViews has
     * already bound the labels.
     */
    private lateinit var tvTotalBooks: TextView
    private lateinit var tvTotalReadTime: TextView
    /**
     * Account card labels filled by updateUserInfo. tvEmail shows the masked phone number or a
     * logged-in placeholder, and tvTimeBadge shows the day count from calculateUsageDays.
     */
    private lateinit var tvUsername: TextView
    private lateinit var tvVipBadge: TextView

    // ✅ 导入处理器实例
    internal lateinit var urlImportHandler: UrlImportHandler
    /**
     * All six import handlers are created together in initServices with the shared fileDownloader
     * and fileManager. They are internal, so other code in the module can call them. They get the
     * background service only when onServiceConnected finds them already initialized.
     */
    internal lateinit var imageImportHandlerV2: ImageImportHandlerV2
    internal lateinit var clipboardImportHandler: ClipboardImportHandler
    internal lateinit var fileImportHandlerV2: FileImportHandlerV2
    internal lateinit var audioImportHandler: AudioImportHandler
    internal lateinit var xtgXthImportHandler: XtgXthImportHandler
    /**
     * One downloader and one downloaded-file manager per fragment instance. Both are passed to
     * every handler, so all handlers hold the same two instances.
     */
    private lateinit var fileDownloader: FileDownloader
    private lateinit var fileManager: DownloadedFileManager

    // ✅ 图片选择器相关
    private lateinit var imagePickerLauncher: ActivityResultLauncher<Intent>
    /**
     * Launched by startImageCrop with extra_image_uri and extra_crop_ratio. Its callback reads the
     * cropped Uri from the result_cropped_uri extra and passes it to CroppedImageImport.
     */
    private lateinit var imageCropLauncher: ActivityResultLauncher<Intent>

    // ✅ 文件选择器相关
    internal lateinit var filePickerLauncher: ActivityResultLauncher<Intent>
    /**
     * Audio picker whose result goes to pickAudio inside lifecycleScope. A cancelled pick or a
     * result without a Uri does nothing.
     */
    private lateinit var audioPickerLauncher: ActivityResultLauncher<Intent>
    /**
     * Mode flag for the shared file picker, set by openComicFilePicker. It is cleared by
     * openFilePicker and by every result path, including cancel and a null Uri, so a later plain
     * pick is handled as a book rather than a comic.
     */
    private var isComicImportMode = false
    /**
     * Font mode flag, checked before the comic flag in the picker callback. The callback clears it
     * after validating, and openComicFilePicker and openFilePicker clear it before launching.
     * Being internal, it can be set by code outside this class before filePickerLauncher is
     * launched.
     */
    internal var isSelectingFontFile = false

    // ✅ WiFi管理器实例
    private lateinit var wifiManager: WiFiManager

    // ✅ 阅读统计缓存
    internal lateinit var readingStatsCache: ReadingStatsCache

    // ✅ 相机相关
    private lateinit var cameraLauncher: ActivityResultLauncher<Intent>
    /**
     * Content Uri of the photo file prepared by openCamera. The camera callback reads this field
     * rather than the result Intent, so it must be set before cameraLauncher launches.
     */
    private var cameraImageUri: android.net.Uri? = null

    // ✅ 书签缓存
    private lateinit var bookmarkCache: BookmarkCache

    // ✅ 壁纸格式偏好
    internal lateinit var wallpaperFormatPreference: WallpaperFormatPreference

    // ✅ 日历生成器
    internal lateinit var calendarGenerator: CalendarGenerator

    // ✅ 用量统计生成器
    internal lateinit var usageStatsGenerator: UsageStatsGenerator

    // ✅ 金句生成器
    internal lateinit var quoteGenerator: QuoteGenerator

    // ✅ 天气生成器
    internal lateinit var weatherGenerator: WeatherGenerator

    // ✅ 问答卡片生成器
    internal lateinit var wordCardGenerator: WordCardGenerator

    // 打开文件管理器时的任务与进度对话框
    internal var fileManagerOpeningJob: Job? = null
    /**
     * Progress dialog shown while the file manager connection opens. Its cancel button and back
     * press both cancel fileManagerOpeningJob. dismissFileManagerOpeningProgress nulls this field,
     * so the next show builds a new dialog.
     */
    private var fileManagerOpeningProgressDialog: AlertDialog? = null

    // 缓冲待处理的分享文件URI（Activity可能在Fragment生命周期恢复前就传入）
    private var pendingSharedFileUri: Uri? = null
    /**
     * Collector jobs for quota flows started in initQuotaIndicators; onDestroy cancels and clears
     * them.
     */
    private val quotaJobs = mutableListOf<Job>()

    /**
     * Context accessor for code outside this class. It returns whatever the base class safeContext
     * gives, and callers treat null as detached and skip their work.
     */
    internal fun ctxOrNull() = safeContext()

    /**
     * Inflates fragment_import without attaching it; the parent attaches the returned root. All
     * view binding waits until onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_import, container, false)
    }

    /**
     * 按需显示推送模式提示，并交由提示管理器执行 action
     */
    private fun showPushModeHintThen(action: () -> Unit) {
        // Every entry row routes its action through here. Whether the push mode hint appears, and
        // when the action runs, is decided by PushModeHintManager, not by the row.
        PushModeHintManager.maybeShowHint(this, action)
    }

    /**
     * Setup order matters. Services come first, so handlers exist before any click can reach them.
     * initViews binds the lateinit views that the mode and region updates touch. The result
     * launchers are registered here, before the fragment reaches STARTED, as the Activity Result
     * API requires.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initServices()
        initViews(view)
        // The launchers are lateinit and throw if read unset, so they must be registered before
        // any opener calls launch.
        initImagePicker()
        initImageCrop()
        initFilePicker()
        initAudioPicker()
        initCamera()
        // Listens on parentFragmentManager tied to viewLifecycleOwner, which is only valid once
        // the view exists, so this must stay inside onViewCreated.
        initFileManagerScan()
        // Each generator init silently skips when there is no context, leaving that lateinit
        // generator unset.
        initCalendarGenerator()
        initUsageStatsGenerator()
        initQuoteGenerator()
        initWeatherGenerator()
        initWordCardGenerator()

        setupClickListeners()

        // ✅ 在后台刷新 SensitiveWordManager
        lifecycleScope.launch(Dispatchers.IO) {
            // Runs on Dispatchers.IO inside the fragment's lifecycleScope, so the refresh stays
            // off the main thread and is cancelled if the fragment is destroyed.
            SensitiveWordManager.getInstance(requireContext()).refreshIfNeeded()
        }

    }

    /**
     * ✅ 服务连接成功回调
     * 🔑 关键：将BackgroundService注入到所有已初始化的导入Handler中
     */
    override fun onServiceConnected(service: UnifiedBackgroundService) {
        // Runs when the base class binds UnifiedBackgroundService. Handlers are injected only if
        // initServices already created them. If the service connects before onViewCreated, or
        // initServices returned early for lack of context, no setBackgroundService call reaches
        // them from here.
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

        // CloudTaskFramework is fetched by application context. A detached fragment logs and skips
        // only this injection; the handler injection above has already happened.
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
        // Builds the downloader, file manager, caches and the six import handlers from one
        // context. With no context it returns early and all of these lateinit fields stay unset.
        // Later readers such as loadReadingStats and onServiceConnected assume this method
        // completed.
        val ctx = ctxOrNull() ?: run {
            Logger.w(getFragmentTag(), "Fragment未附着，跳过服务初始化")
            return
        }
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

    /**
     * Binds views and attaches listeners. Most import rows share one shape: checkLogin must pass,
     * then showPushModeHintThen runs a newly built action object around this fragment, so each
     * click creates a fresh action.
     */
    private fun initViews(view: View) {
        tvAvatar = view.findViewById(R.id.tvAvatar)
        tvUsername = view.findViewById(R.id.tvUsername)
        tvEmail = view.findViewById(R.id.tvEmail)
        tvVipBadge = view.findViewById(R.id.tvVipBadge)
        tvTimeBadge = view.findViewById(R.id.tvTimeBadge)
        tvAccountChevron = view.findViewById(R.id.tvAccountChevron)
        ivRegionIcon = view.findViewById(R.id.ivRegionIcon)
        // The account card is found as the parent of the btnFileImport row. This depends on that
        // row sitting directly inside the card; a parent of another type fails the LinearLayout
        // cast.
        accountInfoCard = view.findViewById<LinearLayout>(R.id.btnFileImport).parent as LinearLayout

        readingStatsContainer = view.findViewById(R.id.reading_stats_container)
        tvTotalReadTime = view.findViewById(R.id.tvTotalReadTime)
        tvTotalBooks = view.findViewById(R.id.tvTotalBooks)
        // Placeholder zeros are shown at once, so the totals are never blank before onResume loads
        // the cache.
        showDefaultReadingStats()
        view.findViewById<LinearLayout>(R.id.reading_stats_container)?.apply {
            setOnClickListener {
                Logger.d(fragmentTag, "用户点击阅读统计，跳转到详细页面")
                // Reading statistics is the only entry here without checkLogin. The click goes
                // straight to the push mode hint and then to OpenReadingProgressAction.
                showPushModeHintThen {
                    OpenReadingProgressAction(this@ImportFragment)()
                }
            }
        }
        // The account card click is attached by position: the first child of the ScrollView's
        // first child layout. Reordering fragment_import changes which view gets
        // handleAccountCardClick, and a non-LinearLayout child at either position fails the cast.
        view.findViewById<ScrollView>(R.id.scrollViewContent).let {
            (it.getChildAt(0) as LinearLayout).let { layout ->
                (layout.getChildAt(0) as LinearLayout).setOnClickListener {
                    handleAccountCardClick()
                }
            }
        }
        btnDeviceFileManager = view.findViewById(R.id.btnFileManager)
        btnDeviceSystemSettings = view.findViewById(R.id.btnSystemSettings)
        btnReadingProgress = readingStatsContainer
        btnBookmarks = view.findViewById(R.id.btnBookmark)
        btnTransferHistory = view.findViewById(R.id.btnTransferHistory)

        // When checkLogin fails it has already shown the login dialog, so the listener just
        // returns without running the hint or the action.
        view.findViewById<View>(R.id.btnFileImport)?.setOnClickListener {
            if (!checkLogin()) return@setOnClickListener
            showPushModeHintThen {
                ImportFileDialogAction(this@ImportFragment)()
            }
        }
        view.findViewById<View>(R.id.btnComicImport)?.setOnClickListener {
            if (!checkLogin()) return@setOnClickListener
            showPushModeHintThen {
                ComicFilePickerAction(this@ImportFragment)()
            }
        }
        view.findViewById<View>(R.id.btnFontImport)?.setOnClickListener {
            if (!checkLogin()) return@setOnClickListener
            showPushModeHintThen {
                FontFilePickerAction(this@ImportFragment)()
            }
        }
        view.findViewById<View>(R.id.btnTransferHistory)?.setOnClickListener {
            if (!checkLogin()) return@setOnClickListener
            showPushModeHintThen {
                TransferHistoryAction(this@ImportFragment)()
            }
        }
        view.findViewById<View>(R.id.btnFileManager)?.setOnClickListener {
            if (!checkLogin()) return@setOnClickListener
            showPushModeHintThen {
                ShowFileManagerAction(this@ImportFragment)()
            }
        }
        view.findViewById<View>(R.id.btnSystemSettings)?.setOnClickListener {
            if (!checkLogin()) return@setOnClickListener
            showPushModeHintThen {
                OpenSystemSettingsAction(this@ImportFragment)()
            }
        }
        btnBookmarks.setOnClickListener {
            if (!checkLogin()) return@setOnClickListener
            showPushModeHintThen {
                OpenBookmarkAction(this@ImportFragment)()
            }
        }
        view.findViewById<View>(R.id.btnUrlImport)?.setOnClickListener {
            if (!checkLogin()) return@setOnClickListener
            showPushModeHintThen {
                ImportFromLinkAction(this@ImportFragment)()
            }
        }
        view.findViewById<View>(R.id.btnClipboard)?.setOnClickListener {
            if (!checkLogin()) return@setOnClickListener
            showPushModeHintThen {
                ClipboardImportAction(this@ImportFragment)()
            }
        }
        view.findViewById<View>(R.id.btnTaskManager)?.setOnClickListener {
            if (!checkLogin()) return@setOnClickListener
            showPushModeHintThen {
                OpenTaskManagerAction(this@ImportFragment)()
            }
        }
        // 生词本卡片：仅中文环境显示
        view.findViewById<View>(R.id.btnWordCardLibrary)?.let { wordCardView ->
            val currentLocale = resources.configuration.locales[0].language
            // The word card library row appears only when the first configured locale's language
            // is zh. In any other language it is removed from layout and never gets a listener.
            // Example: a zh-CN device shows it; an en-US device hides it.
            if (currentLocale != "zh") {
                wordCardView.visibility = View.GONE
                return@let
            }
            wordCardView.setOnClickListener {
                if (!checkLogin()) return@setOnClickListener
                showPushModeHintThen {
                    OpenWordCardLibraryAction(this@ImportFragment)()
                }
            }
        }
        // Settings and the privacy policy open without a login check or push hint.
        view.findViewById<View>(R.id.btnSettings)?.setOnClickListener {
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, AppSettingsFragment())
                .addToBackStack(null)
                .commit()
        }
        view.findViewById<View>(R.id.btnPrivacyPolicy)?.setOnClickListener {
            val ctx = ctxOrNull() ?: return@setOnClickListener
            startActivity(Intent(ctx, PrivacyPolicyActivity::class.java))
        }

        // Applies mode and region once at view creation. onResume repeats both, so changes made
        // while another screen was on top show up on return.
        updateConnectionDependentViews()
        updateRegionIcon()
        initQuotaIndicators(view)
    }

    private fun initQuotaIndicators(view: View) {
        // Runs only while attached, because the string lookups below need the fragment's
        // resources.
        if (!isAdded) return
        
        badgeUrlImport = view.findViewById(R.id.badgeUrlImport)
        badgeClipboard = view.findViewById(R.id.badgeClipboard)
        badgeComicImport = view.findViewById(R.id.badgeComicImport)
        badgeFontImport = view.findViewById(R.id.badgeFontImport)
        badgeTodo = view.findViewById(R.id.badgeTodo)
        badgeWordCard = view.findViewById(R.id.badgeWordCard)
        tvFileImportSubtitle = view.findViewById(R.id.tvFileImportSubtitle)

        // Only the comic badge is left to the flow. The other five badges stay hidden, and the
        // file import subtitle shows its fixed string resource.
        badgeUrlImport?.visibility = View.GONE
        badgeClipboard?.visibility = View.GONE
        badgeFontImport?.visibility = View.GONE
        badgeTodo?.visibility = View.GONE
        badgeWordCard?.visibility = View.GONE

        tvFileImportSubtitle?.visibility = View.VISIBLE
        tvFileImportSubtitle?.text = getString(R.string.import_book_and_xtgxth_subtitle)
        
        // Only comic import shows a live quota. The collector runs until the view lifecycle
        // scope is cancelled and is recorded in quotaJobs.
        badgeComicImport?.let { badge ->
            val job = viewLifecycleOwner.lifecycleScope.launch {
                QuotaManager.getQuotaFlow("/api/v1/ai/convert_xtc_and_submit").collect(QuotaBadgeCollector(this@ImportFragment, badge))
            }
            quotaJobs.add(job)
        }
    }
    
    /**
     * Renders one QuotaStatus into a badge. Null hides the badge; otherwise the remaining count
     * becomes the text and the branch picks colour and accessibility text. Low quota needs
     * remaining above zero, so remaining 0 always lands in the red exhausted branch, even when
     * isLowQuota is set. Example: remaining 2 with isLowQuota gives orange and the low-warning
     * text with resetTimeText; remaining 7 without it gives watch_blue.
     */
    fun updateQuotaBadge(badge: TextView, quota: com.calnolia.xtplushpaper.data.QuotaStatus?) {
        if (quota == null) {
            badge.visibility = View.GONE
            return
        }
        
        badge.visibility = View.VISIBLE
        badge.text = "${quota.remaining}"
        
        // Visibility and text are set before the context check, so a detached fragment still
        // updates the number but keeps the previous colour and description.
        val ctx = context ?: return
        when {
            quota.isLowQuota && quota.remaining > 0 -> {
                badge.setTextColor(ctx.getColor(android.R.color.holo_orange_dark))
                badge.contentDescription = ctx.getString(R.string.quota_low_warning_message, quota.remaining, quota.resetTimeText)
            }
            quota.remaining == 0 -> {
                badge.setTextColor(ctx.getColor(android.R.color.holo_red_dark))
                badge.contentDescription = ctx.getString(R.string.quota_exhausted)
            }
            else -> {
                badge.setTextColor(ctx.getColor(R.color.watch_blue))
                badge.contentDescription = ctx.getString(R.string.quota_remaining_count, quota.remaining)
            }
        }
    }

    /**
     * Uses the same colour rules as updateQuotaBadge but with an AI prefix, and a null quota shows
     * a plain AI label in watch_blue instead of hiding. The hotspot flag only picks which
     * description names the quota; the low and exhausted branches then replace that description.
     * Example: remaining 5, hotspot, not low gives AI 5 with the PDF/MOBI description.
     */
    private fun updateFileImportQuotaBadge(badge: TextView, quota: QuotaStatus?, isHotspot: Boolean) {
        val context = context ?: return
        
        if (quota == null) {
            badge.visibility = View.VISIBLE
            badge.text = "AI"
            badge.setTextColor(context.getColor(R.color.watch_blue))
            return
        }
        
        badge.visibility = View.VISIBLE
        if (isHotspot) {
            badge.text = "AI ${quota.remaining}"
            badge.contentDescription =
                context.getString(R.string.quota_pdf_mobi_remaining, quota.remaining)
        } else {
            badge.text = "AI ${quota.remaining}"
            badge.contentDescription =
                context.getString(R.string.quota_txt_epub_remaining, quota.remaining)
        }
        
        if (quota.isLowQuota && quota.remaining > 0) {
            badge.setTextColor(context.getColor(android.R.color.holo_orange_dark))
            badge.contentDescription = context.getString(
                R.string.quota_low_warning_message,
                quota.remaining, quota.resetTimeText
            )
        } else if (quota.remaining == 0) {
            badge.setTextColor(context.getColor(android.R.color.holo_red_dark))
            badge.contentDescription = context.getString(R.string.quota_exhausted)
        } else {
            badge.setTextColor(context.getColor(R.color.watch_blue))
        }
    }
    
    /**
     * Builds the two-line file import subtitle, joined by file_import_quota_line_separator: a
     * TXT/EPUB line and a PDF/MOBI line. In hotspot mode the first line is the fixed unlimited
     * string. Each count uses its format string when its QuotaStatus is present and the matching
     * unknown string when it is null. Example: PDF remaining 3 with MOBI null gives the PDF format
     * with 3, the separator, then the MOBI unknown text.
     */
    private fun updateFileImportSubtitle(
        isHotspot: Boolean,
        txtEpubQuota: QuotaStatus?,
        pdfQuota: QuotaStatus?,
        mobiQuota: QuotaStatus?,
        txtQuota: QuotaStatus?
    ) {
        // 检查 Fragment 是否已添加到 Activity
        if (!isAdded) return
        
        // 使用 ctxOrNull() 安全获取 Context
        ctxOrNull() ?: return
        
        if (isHotspot) {
            val pdfRemaining = pdfQuota?.remaining
            val mobiRemaining = mobiQuota?.remaining
            
            val txtEpubText = getString(R.string.file_import_quota_txt_epub_unlimited)
            val pdfMobiText = buildString {
                if (pdfRemaining != null) {
                    append(getString(R.string.file_import_quota_pdf_format, pdfRemaining.toString()))
                } else {
                    append(getString(R.string.file_import_quota_pdf_unknown))
                }
                append(getString(R.string.file_import_quota_separator))
                if (mobiRemaining != null) {
                    append(getString(R.string.file_import_quota_mobi_format, mobiRemaining.toString()))
                } else {
                    append(getString(R.string.file_import_quota_mobi_unknown))
                }
            }
            
            tvFileImportSubtitle?.text = txtEpubText + getString(R.string.file_import_quota_line_separator) + pdfMobiText
        } else {
            val txtRemaining = txtEpubQuota?.remaining
            val pdfRemaining = pdfQuota?.remaining
            val mobiRemaining = mobiQuota?.remaining

            val txtEpubText = buildString {
                if (txtRemaining != null) {
                    append(getString(R.string.file_import_quota_txt_format, txtRemaining.toString()))
                } else {
                    append(getString(R.string.file_import_quota_txt_unknown))
                }
                append(getString(R.string.file_import_quota_separator))
                if (txtRemaining != null) {
                    append(getString(R.string.file_import_quota_epub_format, txtRemaining.toString()))
                } else {
                    append(getString(R.string.file_import_quota_epub_unknown))
                }
            }

            val pdfMobiText = buildString {
                if (pdfRemaining != null) {
                    append(getString(R.string.file_import_quota_pdf_format, pdfRemaining.toString()))
                } else {
                    append(getString(R.string.file_import_quota_pdf_unknown))
                }
                append(getString(R.string.file_import_quota_separator))
                if (mobiRemaining != null) {
                    append(getString(R.string.file_import_quota_mobi_format, mobiRemaining.toString()))
                } else {
                    append(getString(R.string.file_import_quota_mobi_unknown))
                }
            }

            tvFileImportSubtitle?.text = txtEpubText + getString(R.string.file_import_quota_line_separator) + pdfMobiText
        }
    }

    /**
     * Refreshes whatever can change while the user is away: login state, connection mode, region
     * and cached reading totals. It then retries any shared file that startFileImport buffered
     * while the view was not yet STARTED.
     */
    override fun onResume() {
        super.onResume()
        updateUserInfo()
        updateConnectionDependentViews()
        updateRegionIcon()
        loadReadingStats()
        dispatchPendingSharedFile()
    }

    /**
     * Fills the account card from AuthManager. A logged-in state with a null current user leaves
     * the labels untouched. Logged out resets them to the login prompt, zero days and a visible
     * chevron.
     */
    private fun updateUserInfo() {
        // 使用安全的 Context 获取方式
        val context = ctxOrNull() ?: return
        
        val authManager = AuthManager.getInstance(context)

        if (authManager.isLoggedIn()) {
            val user = authManager.getCurrentUser()
            if (user != null) {
                tvAvatar.text = "👤"

                // The display name is the first non-blank of nickname, username, phone number and
                // email, each masked its own way, falling back to import_user_name. Example: blank
                // nickname and username with phone 13812345678 gives 138****5678.
                val userName = when {
                    !user.nickname.isNullOrBlank() -> maskString(user.nickname)
                    !user.username.isNullOrBlank() -> maskString(user.username)
                    !user.phoneNumber.isNullOrBlank() -> maskPhoneNumber(user.phoneNumber)
                    !user.email.isNullOrBlank() -> maskEmail(user.email)
                    else -> getString(R.string.import_user_name)
                }
                tvUsername.text = userName

                // maskPhoneNumber returns null only for a null phone, which falls back to the
                // logged-in label. A phone that is not exactly 11 characters comes back as given.
                val email = maskPhoneNumber(user.phoneNumber) ?: getString(R.string.import_user_logged_in)
                tvEmail.text = email

                tvVipBadge.visibility = View.GONE

                val days = calculateUsageDays(user.createdAt ?: getString(R.string.empty_string))
                tvTimeBadge.text = getString(R.string.import_user_usage_days, days)
                tvAccountChevron.visibility = View.GONE
            }
        } else {
            tvAvatar.text = "👤"
            tvUsername.text = getString(R.string.import_fragment_go_login)
            tvEmail.text = getString(R.string.user_not_logged_in)
            tvVipBadge.visibility = View.GONE
            tvTimeBadge.text = getString(R.string.import_user_usage_days_zero)
            tvAccountChevron.visibility = View.VISIBLE
        }
    }
    
    /**
     * Keeps a prefix and a suffix and stars the middle, with widths set by length. Up to 2
     * characters keeps all but the last; up to 4 keeps 1+1; up to 6 keeps 2+1; longer keeps 30
     * percent on each side, rounded down and at least 1. Examples: ab gives a*, a gives *, abcd
     * gives a**d, abcdef gives ab***f. Null or blank input is returned unchanged.
     */
    private fun maskString(text: String?): String? {
        if (text.isNullOrBlank()) return text
        
        return when {
            text.length <= 2 -> {
                text.substring(0, text.length - 1) + "*"
            }
            text.length <= 4 -> {
                val prefixLen = 1
                val suffixLen = 1
                val maskLen = text.length - prefixLen - suffixLen
                text.substring(0, prefixLen) + "*".repeat(maskLen) + text.substring(text.length - suffixLen)
            }
            text.length <= 6 -> {
                val prefixLen = 2
                val suffixLen = 1
                val maskLen = text.length - prefixLen - suffixLen
                text.substring(0, prefixLen) + "*".repeat(maskLen) + text.substring(text.length - suffixLen)
            }
            else -> {
                // Truncating length times 0.3 means length 7 keeps 2 per side with 3 stars, and
                // length 10 keeps 3 per side with 4 stars. Since at most 60 percent is kept, at
                // least 40 percent of a long name is starred.
                val prefixLen = (text.length * 0.3).toInt().coerceAtLeast(1)
                val suffixLen = (text.length * 0.3).toInt().coerceAtLeast(1)
                val maskLen = text.length - prefixLen - suffixLen
                text.substring(0, prefixLen) + "*".repeat(maskLen) + text.substring(text.length - suffixLen)
            }
        }
    }
    
    /**
     * Only an exact 11-character string is masked, keeping the first three and last four:
     * 13812345678 gives 138****5678. Null or any other length is returned as passed in.
     */
    private fun maskPhoneNumber(phoneNumber: String?): String? {
        if (phoneNumber == null || phoneNumber.length != 11) return phoneNumber
        return "${phoneNumber.substring(0, 3)}****${phoneNumber.substring(7)}"
    }
    
    private fun maskEmail(email: String?): String? {
        if (email.isNullOrBlank()) return email
        
        val atIndex = email.indexOf('@')
        if (atIndex <= 0 || atIndex >= email.length - 1) return email
        
        val username = email.substring(0, atIndex)
        val domain = email.substring(atIndex)
        
        val maskedUsername = when {
            username.length <= 2 -> return email
            username.length <= 4 -> {
                val prefixLen = 1
                val suffixLen = 1
                val maskLen = username.length - prefixLen - suffixLen
                username.substring(0, prefixLen) + "*".repeat(maskLen) + username.substring(username.length - suffixLen)
            }
            username.length <= 6 -> {
                val prefixLen = 2
                val suffixLen = 1
                val maskLen = username.length - prefixLen - suffixLen
                username.substring(0, prefixLen) + "*".repeat(maskLen) + username.substring(username.length - suffixLen)
            }
            else -> {
                val prefixLen = (username.length * 0.3).toInt().coerceAtLeast(1)
                val suffixLen = (username.length * 0.3).toInt().coerceAtLeast(1)
                val maskLen = username.length - prefixLen - suffixLen
                username.substring(0, prefixLen) + "*".repeat(maskLen) + username.substring(username.length - suffixLen)
            }
        }
        
        return "$maskedUsername$domain"
    }

    /**
     * Parses createdAt as local time in yyyy-MM-dd'T'HH:mm:ss and counts whole elapsed days by
     * dividing milliseconds by 86,400,000. Example: created 3 days 20 hours ago gives 3.
     * parse(String) stops after the pattern, so trailing text after the seconds is ignored. A
     * parse failure throws into the catch and gives 0.
     */
    private fun calculateUsageDays(createdAt: String): Int {
        return try {
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
            val createdDate = format.parse(createdAt)
            val now = Date()
            // A null parse result falls back to now, making the difference, and so the day count,
            // zero.
            val diff = now.time - (createdDate?.time ?: now.time)
            (diff / (1000 * 60 * 60 * 24)).toInt()
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Only a logged-out tap does anything, opening LoginActivity; a logged-in tap is ignored.
     */
    private fun handleAccountCardClick() {
        val context = ctxOrNull() ?: return
        val authManager = AuthManager.getInstance(context)

        if (!authManager.isLoggedIn()) {
            val intent = Intent(context, LoginActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Returns true only for a logged-in user. Otherwise it shows the need-login dialog, whose
     * positive button starts LoginActivity, and returns false at once without waiting for the
     * choice. A missing context or any unavailable string also returns false, with no dialog.
     */
    private fun checkLogin(): Boolean {
        val context = ctxOrNull() ?: return false
        val authManager = AuthManager.getInstance(context)
        if (!authManager.isLoggedIn()) {
            val title = getStringSafe(R.string.import_fragment_need_login_title) ?: return false
            val message = getStringSafe(R.string.import_fragment_need_login_message) ?: return false
            val goLogin = getStringSafe(R.string.import_fragment_go_login) ?: return false
            val cancel = getStringSafe(R.string.cancel) ?: return false
            
            AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(goLogin) { _, _ ->
                    val intent = Intent(context, LoginActivity::class.java)
                    startActivity(intent)
                }
                .setNegativeButton(cancel, null)
                .show()
            return false
        }
        return true
    }

    // WiFi状态监听器
    override fun onWiFiStateChanged(state: WiFiState) {
        // Views are updated only while attached with a view, because the connection-dependent rows
        // are lateinit and exist only after initViews. State changes outside that window are
        // applied again by onResume.
        super.onWiFiStateChanged(state)
        // 更新连接相关的视图
        if (isAdded && view != null) {
            updateConnectionDependentViews()
        }
    }

    /**
     * 更新地区图标显示
     * - 国区：显示中国图标
     * - 国际：显示其他地区图标
     * - 其他：隐藏图标
     */
    private fun updateRegionIcon() {
        // Domestic is checked first, so if RegionSelectionManager reports both, the China icon
        // wins. If it reports neither, the icon is hidden.
        val ctx = ctxOrNull() ?: return

        val isDomestic = RegionSelectionManager.isDomestic(ctx)
        val isInternational = RegionSelectionManager.isInternational(ctx)

        if (isDomestic) {
            ivRegionIcon.visibility = View.VISIBLE
            ivRegionIcon.setImageResource(R.drawable.ic_region_china_small)
        } else if (isInternational) {
            ivRegionIcon.visibility = View.VISIBLE
            ivRegionIcon.setImageResource(R.drawable.ic_region_other_small)
        } else {
            ivRegionIcon.visibility = View.GONE
        }
    }

    /**
     * 更新与连接状态相关的视图
     */
    private fun updateConnectionDependentViews() {
        // Hotspot mode, as reported by DeviceEndpointProvider, shows reading statistics, device
        // settings and bookmarks and hides transfer history. Cloud mode flips those four. The
        // device file manager row stays visible in both modes.
        val ctx = ctxOrNull() ?: return

        val isHotspot = DeviceEndpointProvider.isHotspotMode(ctx)

        if (isHotspot) {
            // 热点模式：显示阅读统计
            readingStatsContainer.visibility = View.VISIBLE

            // 显示设备文件管理、系统设置、书签入口
            btnDeviceFileManager.visibility = View.VISIBLE
            btnDeviceSystemSettings.visibility = View.VISIBLE
            btnBookmarks.visibility = View.VISIBLE

            // 传输历史：热点模式隐藏
            btnTransferHistory.visibility = View.GONE

            Logger.d(getFragmentTag(), "✅ 热点模式：显示阅读统计/文件管理/阅星曈远程配置/书签入口")
        } else {
            // 云端模式：显示文件管理，隐藏阅读统计
            readingStatsContainer.visibility = View.GONE

            // 显示设备文件管理，隐藏系统设置、书签入口
            btnDeviceFileManager.visibility = View.VISIBLE
            btnDeviceSystemSettings.visibility = View.GONE
            btnBookmarks.visibility = View.GONE

            // 传输历史：云端模式显示
            btnTransferHistory.visibility = View.VISIBLE

            Logger.d(getFragmentTag(), "☁️ 云端模式：显示文件管理，隐藏阅读统计/阅星曈远程配置/书签入口")
        }
    }

    /**
     * 加载阅读统计信息
     */
    private fun loadReadingStats() {
        // Shows totals from ReadingStatsCache only, with no network call. The coroutine runs in
        // lifecycleScope on the main dispatcher, so it writes the labels directly, and isAdded is
        // checked again because the launch can run after a detach. Example: cached entries of 600,
        // 1200 and 0 seconds give 1800 seconds formatted by TimeFormatUtils and a book count of 3.
        // An empty or null cache, or any exception, shows the defaults.
        val ctx = ctxOrNull() ?: run {
            Logger.w(getFragmentTag(), "Fragment未附着，跳过加载阅读统计")
            return
        }

        // 显示缓存的阅读统计
        lifecycleScope.launch {
            // 再次检查Fragment附着状态，防止在异步操作前已分离
            if (!isAdded) {
                Logger.w(getFragmentTag(), "Fragment未附着，跳过加载阅读统计")
                return@launch
            }

            try {
                // 显示缓存的数据（如果有）
                val cachedProgress = readingStatsCache.getReadingProgress()
                if (!cachedProgress.isNullOrEmpty()) {
                    val totalReadTimeSeconds = cachedProgress.sumOf { it.readTimeSeconds }
                    val booksCount = cachedProgress.size

                    // 使用工具方法格式化总时长
                    val formattedTime = TimeFormatUtils.formatTotalReadTime(ctx, totalReadTimeSeconds)

                    Logger.d(getFragmentTag(), "✅ 显示缓存的阅读统计: 总时长=$formattedTime（${totalReadTimeSeconds}秒），书籍数=$booksCount")

                    tvTotalReadTime.text = formattedTime
                    tvTotalBooks.text = getString(R.string.import_total_books_format, booksCount)
                } else {
                    Logger.d(getFragmentTag(), "❌ 无缓存数据，显示默认统计")
                    // 无缓存时显示默认值
                    showDefaultReadingStats()
                }
            } catch (e: Exception) {
                Logger.e(getFragmentTag(), "加载阅读统计异常", e)
                showDefaultReadingStats()
            }
        }
    }

    /**
     * 带连接检查的阅读统计加载
     */
    private fun loadReadingStatsWithConnection() {
        // Works in two steps. The cache is shown at once, as in loadReadingStats; then a HIGH
        // priority READ_TIME_LOAD task goes to TaskQueueManager with maxRetries 2. Without a bound
        // backgroundService it toasts and returns before submitting, so only the cached numbers
        // appear.
        val ctx = ctxOrNull() ?: run {
            Logger.w(getFragmentTag(), "Fragment未附着，跳过加载阅读统计")
            return
        }

        // 立即显示缓存 + 后台提交TaskQueueManager刷新
        // 1. 先显示缓存的统计数据（快速响应）
        lifecycleScope.launch {
            // 再次检查Fragment附着状态，防止在异步操作前已分离
            if (!isAdded) {
                Logger.w(getFragmentTag(), "Fragment未附着，跳过加载阅读统计")
                return@launch
            }

            // 显示缓存的统计数据
            val cachedProgress = readingStatsCache.getReadingProgress()
            if (!cachedProgress.isNullOrEmpty()) {
                Logger.d(getFragmentTag(), "显示缓存数据")
                val totalTime = cachedProgress.sumOf { it.readTimeSeconds }
                val booksCount = cachedProgress.size

                tvTotalReadTime.text = TimeFormatUtils.formatTotalReadTime(ctx, totalTime)
                tvTotalBooks.text = getString(R.string.import_total_books_format, booksCount)
            } else {
                showDefaultReadingStats()
            }
        }

        // 2. 提交TaskQueueManager任务后台刷新数据
        val backgroundSvc = backgroundService
        if (backgroundSvc == null) {
            Logger.e(getFragmentTag(), "❌ backgroundService未初始化，无法刷新")
            showToast(getString(R.string.import_fragment_service_not_ready))

            return
        }

        Logger.d(getFragmentTag(), "📊 使用Task刷新阅读统计")

        // The task id ends with the current millisecond count, so repeated refreshes are queued as
        // separate tasks rather than sharing one id.
        val taskId = "load_reading_stats_${System.currentTimeMillis()}"
        TaskQueueManager.getInstance(ctx).submitTask(
            taskId = taskId,
            taskType = GlobalProgressManager.TaskType.READ_TIME_LOAD,
            title = getString(R.string.import_fragment_reading_stats_title),
            priority = com.calnolia.xtplushpaper.manager.TaskPriority.HIGH,
            maxRetries = 2
        ) { _taskId ->
            Logger.d(getFragmentTag(), "========== Task执行：刷新阅读统计 ==========")

            try {
                // backgroundService is read again when the task executes, not when it was
                // submitted. The block returns true on success and false on failure; a thrown
                // exception is caught and also returns false after posting a toast.
                val service = backgroundService!!
                val result = service.getReadingProgress()

                // A null result and a failed Result both take the failure branch. A success whose
                // value is null is treated as an empty list, which is still written to the cache.
                if (result?.isSuccess == true) {
                    val readingProgress = result.getOrNull() ?: emptyList()
                    Logger.d(getFragmentTag(), "✅ 获取到 ${readingProgress.size} 条阅读记录")

                    // 缓存数据到ReadingStatsCache
                    readingStatsCache.saveReadingProgress(readingProgress)

                    // UI work is posted back to Dispatchers.Main through lifecycleScope, after the
                    // cache has been saved on the task's own thread.
                    lifecycleScope.launch(Dispatchers.Main) {
                        ReadingStatsRefresh(this@ImportFragment, readingProgress).refresh()
                    }
                    true
                } else {
                    Logger.w(getFragmentTag(), "❌ 获取阅读进度失败")
                    lifecycleScope.launch(Dispatchers.Main) {
                        ReadingStatsFailureToast(this@ImportFragment).show()
                    }
                    false
                }
            } catch (e: Exception) {
                Logger.e(getFragmentTag(), "刷新阅读统计异常", e)
                lifecycleScope.launch(Dispatchers.Main) {
                    ReadingStatsRefreshFailureToast(this@ImportFragment, e).show()
                }
                false
            }
        }

        Logger.d(getFragmentTag(), "✅ Task已提交到队列，任务ID: $taskId")
    }

    /**
     * 计算阅读统计
     * 使用 TimeFormatUtils 格式化总阅读时间
     * 同时更新缓存
     */
    internal suspend fun calculateAndDisplayStats(readingProgresses: List<ReadingProgressItem>) {
        // Recomputes totals from a fresh list and stores the book count in ReadingStatsCache,
        // writing today, week and month minutes as 0. It then switches to the main thread for the
        // labels, so callers may invoke it from a background dispatcher. The format uses
        // tvTotalReadTime's own context, so the labels must be bound first.
        val totalReadTimeSeconds = readingProgresses.sumOf { it.readTimeSeconds }
        val totalReadTime = TimeFormatUtils.formatTotalReadTime(tvTotalReadTime.context, totalReadTimeSeconds)
        val totalFileCount = readingProgresses.size

        // 保存到缓存
        readingStatsCache.saveComputedStats(
            todayMinutes = 0,
            weekMinutes = 0,
            monthMinutes = 0,
            totalBooks = totalFileCount
        )

        // 切换到主线程更新UI
        withContext(Dispatchers.Main) {
            tvTotalReadTime.text = totalReadTime
            tvTotalBooks.text = getString(R.string.import_total_books_format, totalFileCount)
            Logger.d(
                fragmentTag,
                "阅读统计更新：总时长=${totalReadTime}（${totalReadTimeSeconds}秒），书籍数=$totalFileCount"
            )
        }
    }

    /**
     * 格式化相对时间
     */
    private fun formatRelativeTime(timestamp: Long): String {
        // Buckets the age of a millisecond timestamp: under a minute is just now, then minutes
        // under an hour, hours under a day, yesterday under two days, whole days under seven days,
        // and MM-dd after that. Example: 90 minutes ago gives 1 hour, 30 hours ago gives
        // yesterday, and 3.5 days ago gives 3 days. Every limit fits in Int; the largest is
        // 604,800,000 ms. A future timestamp gives a negative difference and lands in just now.
        val now = System.currentTimeMillis()
        val diff = now - timestamp

        return when {
            diff < 60 * 1000 -> getString(R.string.time_just_now) // 1分钟内
            diff < 60 * 60 * 1000 -> getString(R.string.time_minutes_ago, (diff / (60 * 1000)).toInt()) // 1小时内
            diff < 24 * 60 * 60 * 1000 -> getString(R.string.time_hours_ago, (diff / (60 * 60 * 1000)).toInt()) // 24小时内
            diff < 48 * 60 * 60 * 1000 -> getString(R.string.date_yesterday) // 48小时内
            diff < 7 * 24 * 60 * 60 * 1000 -> getString(R.string.time_days_ago, (diff / (24 * 60 * 60 * 1000)).toInt()) // 7天内
            else -> { // 超过7天显示日期
                val formatter = java.text.SimpleDateFormat("MM-dd", java.util.Locale.getDefault())
                formatter.format(java.util.Date(timestamp))
            }
        }
    }

    /**
     * 使用默认值显示阅读统计
     */
    private fun showDefaultReadingStats() {
        // Writes the zero strings. Called before the cache loads and whenever the cache is empty
        // or reading it fails.
        tvTotalReadTime.text = getString(R.string.import_total_read_time_zero)
        tvTotalBooks.text = getString(R.string.import_total_books_zero)
    }

    /**
     * The navigation helpers replace fragmentContainer in parentFragmentManager and add the
     * transaction to the back stack, so Back returns here. lanDetected is passed to
     * FileManagerFragmentV2.newInstance; the scan result listener passes true.
     */
    internal fun navigateToFileManager(lanDetected: Boolean = false) {
        parentFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, FileManagerFragmentV2.newInstance(lanDetected))
            .addToBackStack(null)
            .commit()
    }

    internal fun navigateToSystemSettings() {
        parentFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, DeviceSystemSettingsFragment())
            .addToBackStack(null)
            .commit()
    }

    /**
     * 打开传输历史记录页面
     */
    internal fun openTransferHistory() {
        parentFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, TransferHistoryFragment())
            .addToBackStack(null)
            .commit()
    }

    /**
     * 导入文件功能
     */
    internal fun showImportFileDialog() {
        // Despite its name it shows no dialog; it logs and opens the unfiltered book picker.
        Logger.d(fragmentTag, "📁 打开文件选择器")
        openFilePicker()
    }

    /**
     * 打开漫画文件选择器
     */
    internal fun openComicFilePicker() {
        // Opens a picker limited to PDF and EPUB for comic import. The flags are set before
        // launching because filePickerLauncher's callback reads them to choose the comic branch.
        // Every failure path here clears isComicImportMode again, so the next plain pick is
        // handled as a book.
        try {
            // 安全获取 Context 和 Activity
            val ctx = ctxOrNull() ?: run {
                Logger.w(fragmentTag, "Fragment未附着，跳过漫画文件选择")
                return
            }
            val activity = getActivity() ?: run {
                Logger.w(fragmentTag, "Activity为空，跳过漫画文件选择")
                return
            }

            isSelectingFontFile = false
            isComicImportMode = true

            // 使用 OPEN_DOCUMENT 只打开 PDF 和 EPUB 文件
            refreshMediaStoreForComicFiles(ctx)

            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                type = "*/*"
                addCategory(Intent.CATEGORY_OPENABLE)
                putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                putExtra(Intent.EXTRA_TITLE, getString(R.string.import_comic_card_title))

                // 支持 PDF 和 EPUB 文件
                val mimeTypes = arrayOf("application/pdf", "application/epub+zip")
                putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            }

            val packageManager = activity.packageManager

            // When nothing resolves OPEN_DOCUMENT, ACTION_GET_CONTENT with the same MIME filter is
            // tried after a tip toast. If neither resolves, a not-found toast is shown and the
            // comic flag is reset.
            if (intent.resolveActivity(packageManager) != null) {
                filePickerLauncher.launch(intent)
                return
            }

            val fallbackIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "*/*"
                addCategory(Intent.CATEGORY_OPENABLE)
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/pdf", "application/epub+zip"))
            }

            if (fallbackIntent.resolveActivity(packageManager) != null) {
                showToast(getString(R.string.import_file_manager_tip))
                filePickerLauncher.launch(fallbackIntent)
            } else {
                showToast(getString(R.string.import_file_manager_not_found))
                isComicImportMode = false
            }
        } catch (e: Exception) {
            Logger.e(fragmentTag, getString(R.string.import_file_picker_open_failed), e)
            val errorMsg = getSafeErrorMessage(e) ?: getString(R.string.empty_string)
            showToast(getString(R.string.import_file_picker_open_error, errorMsg))
            isComicImportMode = false
        }
    }

    /**
     * 从链接导入功能
     */
    internal fun showImportFromLinkDialog() {
        // Builds an EditText dialog for a URL. Each string is read through getStringSafe, and any
        // null aborts before the dialog is built, so a detached fragment shows nothing. Inside
        // this method the local resources value from the context shadows the fragment's resources
        // property.
        Logger.d("ImportFragment", "📱 准备显示URL输入对话框")

        // 🔒 检查Fragment和Context
        val ctx = ctxOrNull() ?: run {
            Logger.w(fragmentTag, "Fragment未附着，跳过URL输入对话框")
            return
        }

        // 🔒 安全获取资源字符串
        val resources = ctx.resources
        val hint = getStringSafe(R.string.import_fragment_url_input_hint) ?: return
        val title = getStringSafe(R.string.import_fragment_url_import_title) ?: return
        val message = getStringSafe(R.string.import_fragment_url_import_message) ?: return
        val importText = getStringSafe(R.string.common_import) ?: return
        val cancelText = getStringSafe(R.string.cancel) ?: return

        val editText = EditText(ctx).apply {
            this.hint = hint
            inputType = android.text.InputType.TYPE_TEXT_VARIATION_URI
            setPadding(
                resources.getDimensionPixelSize(R.dimen.spacing_xxl),
                resources.getDimensionPixelSize(R.dimen.spacing_l),
                resources.getDimensionPixelSize(R.dimen.spacing_xxl),
                resources.getDimensionPixelSize(R.dimen.spacing_l)
            )
        }

        AlertDialog.Builder(ctx)
            .setTitle(title)
            .setMessage(message)
            .setView(editText)
            .setPositiveButton(importText) { _, _ ->
                val url = editText.text.toString().trim()
                Logger.d("ImportFragment", "用户输入URL: $url")
                if (url.isEmpty()) {
                    Logger.w("ImportFragment", "❌ URL为空")
                    showToast(R.string.import_fragment_url_invalid)
                    return@setPositiveButton
                }

                if (!url.startsWith("http://", ignoreCase = true) &&
                    !url.startsWith("https://", ignoreCase = true)
                ) {
                    Logger.w("ImportFragment", "❌ URL格式无效，缺少协议: $url")
                    showToast(R.string.import_fragment_url_parse_failed)
                    return@setPositiveButton
                }

                Logger.d("ImportFragment", "✅ 提交URL导入任务")
                // 启动异步URL导入（在协程中调用suspend函数）
                lifecycleScope.launch {
                    // The import runs in the fragment's lifecycleScope, which outlives the dialog,
                    // and UrlImportLauncher receives that coroutine scope as its argument.
                    UrlImportLauncher(this@ImportFragment, url)(this)
                }
            }
            .setNegativeButton(cancelText, null)
            .show()
    }

    /**
     * 处理剪贴板导入
     */
    internal fun handleClipboardImport() {
        // 🔒 创建协程检查网络状态并执行剪贴板导入
        lifecycleScope.launch {
            // 检查Fragment是否仍被附着
            if (!isAdded) {
                Logger.w("ImportFragment", "Fragment未附着，跳过剪贴板导入")
                return@launch
            }

            // 执行前检查网络
            val canExecute = checkNetworkBeforeTask(GlobalProgressManager.TaskType.CLIPBOARD_IMPORT)

            // Clipboard import first awaits checkNetworkBeforeTask for CLIPBOARD_IMPORT. Only a
            // true result lets executeWithService run importClipboard with the service.
            if (!canExecute) {
                return@launch
            }

            executeWithService { importClipboard(it) }
        }
    }

    /**
     * 初始化图片选择器
     */
    private fun initImagePicker() {
        // A picked image goes straight to the crop mode sheet. A cancel, or a result without a
        // Uri, does nothing.
        imagePickerLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.data?.let { selectedImageUri ->
                    showCropOptionsDialog(selectedImageUri)
                }
            }
        }
    }

    /**
     * 初始化图片裁剪器
     */
    private fun initImageCrop() {
        imageCropLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Only RESULT_OK with a non-null cropped Uri starts CroppedImageImport in
                // lifecycleScope; anything else is dropped without a message.
                val croppedUri = result.data?.getParcelableExtra<Uri>("result_cropped_uri")
                if (croppedUri != null) {
                    // 启动裁剪结果处理
                    lifecycleScope.launch {
                        CroppedImageImport(this@ImportFragment, croppedUri)()
                    }
                }
            }
        }
    }

    // ==================== 图片选择 ====================

    private fun openImagePicker() {
        // ACTION_PICK on the external images collection lets the user choose one gallery image.
        // The result goes to the launcher registered in initImagePicker.
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        imagePickerLauncher.launch(intent)
    }

    // ==================== 文件选择 ====================

    private fun initFilePicker() {
        // One callback serves three pickers, chosen by flags in a fixed order: font first, then
        // comic, then by extension. A context is checked before any branch, because a result can
        // arrive after a detach. A cancelled or empty result clears only the comic flag; the font
        // flag is cleared only inside the font branch.
        filePickerLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                val uri = result.data?.data
                if (uri != null) {
                    // 检查Fragment生命周期状态，避免在Fragment已分离时处理文件
                    if (ctxOrNull() == null) {
                        Logger.w(fragmentTag, "Fragment未附着，跳过文件处理")
                        return@registerForActivityResult
                    }
                    
                    // Font picks must end in .bin. The flag is reset whether or not validation
                    // passes.
                    if (isSelectingFontFile) {
                        // 处理字体文件选择
                        if (validateFontFile(uri)) {
                            handleFontFileImport(uri)
                        } else {
                            showToast(getString(R.string.import_fragment_font_only_bin))
                        }
                        // 重置标志，避免影响后续的书籍文件选择
                        isSelectingFontFile = false
                    } else if (isComicImportMode) {
                        // 漫画导入
                        if (validateComicFile(uri)) {
                            // A comic pick passes only if its display name ends in pdf or epub.
                            // The flag is cleared after either outcome.
                            lifecycleScope.launch {
                                pickComicFile(uri)
                            }
                        } else {
                            showToast(getString(R.string.import_comic_file_invalid))
                        }
                        isComicImportMode = false
                    } else {
                        // 判断是Book文件还是XTG/XTH文件
                        val fileName = getFileNameFromUriWithXtFallback(uri) ?: ""
                        // The extension is the text after the last dot, lowercased, from a name
                        // read with the FileNameUtils XT fallback, which only this lookup uses. A
                        // name with no dot gives an empty extension, which matches neither set and
                        // ends in the unsupported toast.
                        val fileExtension = fileName.substringAfterLast('.', "").lowercase()
                        
                        // 获取支持的扩展名列表
                        val supportedXtgXthExtensions = context?.let { getSupportedXtgXthExtensions(it) }
                            ?: setOf("xtg", "xth", "xtc", "xtch", "xtcg", "xtcz") // 默认支持列表
                        
                        // XT formats are checked before book formats. The check uses the region's
                        // set, or the full six-extension list when the context is gone. Example:
                        // notes.XTCH lowercases to xtch and goes to resolveAndImportFile.
                        // report.PDF goes to importFileTask after validateDocumentFile re-reads
                        // the name without the XT fallback.
                        when {
                            // XTG/XTH/XTC/XTCH/XTCG/XTCZ文件（根据支持的扩展名列表过滤）
                            supportedXtgXthExtensions.contains(fileExtension) -> {
                                if (validateXtgXthFile(uri)) {
                                    lifecycleScope.launch {
                                        resolveAndImportFile(fileName, fileExtension, uri)
                                    }
                                } else {
                                    showToast(getString(R.string.import_xtgxth_error_unsupported_format))
                                }
                            }
                            // Book文件（TXT, EPUB, PDF, MOBI）
                            fileExtension in listOf("txt", "epub", "pdf", "mobi") -> {
                                if (validateDocumentFile(uri)) {
                                    lifecycleScope.launch {
                                        importFileTask(fileExtension, uri)
                                    }
                                } else {
                                    showToast(getString(R.string.import_fragment_book_only_supported))
                                }
                            }
                            else -> {
                                showToast(getString(R.string.import_unsupported_format_book_xtgxth))
                            }
                        }
                    }
                } else {
                    // 未返回文件
                    if (isComicImportMode) {
                        isComicImportMode = false
                    }
                }
            } else {
                // 选择被取消或失败
                if (isComicImportMode) {
                    isComicImportMode = false
                }
            }
        }
    }

    /**
     * Opens the general book picker with no MIME filter, so every file is selectable; the callback
     * then sorts the pick by extension. Both mode flags are cleared first, so a comic or font flag
     * left from an earlier pick cannot redirect this result.
     */
    private fun openFilePicker() {
        try {
            val ctx = ctxOrNull() ?: run {
                Logger.w("ImportFragment", "Fragment未附着，跳过文件选择")
                return
            }
            
            val parent = activity ?: run {
                Logger.w("ImportFragment", "Activity为空，跳过文件选择")
                return
            }
            
            // 重置所有模式标志，确保不会影响默认的书籍文件选择
            isSelectingFontFile = false
            isComicImportMode = false

            // 在打开系统文件选择器之前，刷新MediaStore
            refreshMediaStoreForBookFiles(ctx)
            
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                type = "*/*"
                addCategory(Intent.CATEGORY_OPENABLE)
                putExtra(Intent.EXTRA_LOCAL_ONLY, true)  // 只显示本地文件，避免云端文件
                putExtra(Intent.EXTRA_TITLE, getString(R.string.import_file_select_title))
                // 不传递 EXTRA_MIME_TYPES，让用户可以选择所有文件类型
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
            }

            // OPEN_DOCUMENT is preferred. GET_CONTENT is the fallback, shown with a tip toast, and
            // a toast alone appears when neither resolves.
            val activities = intent.resolveActivity(parent.packageManager)
            if (activities != null) {
                filePickerLauncher.launch(intent)
            } else {
                // 如果ACTION_OPEN_DOCUMENT不可用，尝试使用ACTION_GET_CONTENT
                val fallbackIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    type = "*/*"
                    addCategory(Intent.CATEGORY_OPENABLE)
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                }

                val fallbackActivities = fallbackIntent.resolveActivity(parent.packageManager)
                if (fallbackActivities != null) {
                    showToast(getString(R.string.import_file_manager_tip))
                    filePickerLauncher.launch(fallbackIntent)
                } else {
                    showToast(getString(R.string.import_file_manager_not_found))
                }
            }

        } catch (e: Exception) {
            Logger.e("ImportFragment", getString(R.string.import_file_picker_open_failed), e)
            showToast(getString(R.string.import_file_picker_open_error, getSafeErrorMessage(e) ?: getString(R.string.empty_string)))
        }
    }

    // ==================== 音乐选择 ====================

    private fun initAudioPicker() {
        audioPickerLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                val uri = result.data?.data
                if (uri != null) {
                    lifecycleScope.launch {
                        pickAudio(uri)
                    }
                }
            }
        }
    }

    private fun openAudioPicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "audio/*"
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_MIME_TYPES, arrayOf(
                "audio/mpeg",
                "audio/mp4",
                "audio/wav",
                "audio/ogg",
                "audio/aac",
                "audio/flac"
            ))
        }
        audioPickerLauncher.launch(intent)
    }

    // ==================== 拍照功能 ====================

    private fun initCamera() {
        // Reads cameraImageUri rather than the result Intent, because the capture was written to
        // the EXTRA_OUTPUT file. The photo is copied into the gallery under IMG_ plus the current
        // milliseconds and .jpg before the crop sheet opens.
        cameraLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                val uri = cameraImageUri
                if (uri != null) {
                    // 保存到相册
                    savePhotoToGallery(uri, "IMG_${System.currentTimeMillis()}.jpg")
                    // 显示裁剪选项
                    showCropOptionsDialog(uri)
                }
            }
        }
    }

    /**
     * 通过 Fragment Result 接收扫码结果并跳转文件管理。
     */
    private fun initFileManagerScan() {
        // Handles the scan fragment's result under file_manager_scan_result. A non-blank ip
        // switches DeviceEndpointProvider to that LAN endpoint and has WiFiManager set up its LAN
        // mode OkHttp client before navigating, so the file manager opens with lanDetected true. A
        // blank or missing ip, or a detached fragment, ignores the result.
        parentFragmentManager.setFragmentResultListener("file_manager_scan_result", viewLifecycleOwner) { _, bundle ->
            val ip = bundle.getString("ip")
            if (!ip.isNullOrBlank() && isAdded) {
                DeviceEndpointProvider.useLanEndpoint(ip)
                // 切换到局域网模式的客户端
                val wifiManager = WiFiManager.getInstance(requireContext())
                wifiManager.ensureLanModeOkHttpClient()
                navigateToFileManager(lanDetected = true)
            }
        }
    }

    /**
     * 显示文件管理连接中进度弹窗
     */
    internal fun showFileManagerOpeningProgress() {
        // Shows at most one progress dialog: an already showing dialog or a detached fragment
        // returns early. Back press and the cancel button take the same path, cancelling
        // fileManagerOpeningJob and dismissing. Touching outside does nothing.
        if (fileManagerOpeningProgressDialog?.isShowing == true) return
        if (!isAdded) return
        val dialogView = layoutInflater.inflate(R.layout.dialog_tongcard_progress, null)
        dialogView.findViewById<TextView>(R.id.tvMessage).text = getString(R.string.file_manager_opening)
        fileManagerOpeningProgressDialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .setCancelable(true)
            .setNegativeButton(getString(R.string.common_cancel)) { _, _ ->
                fileManagerOpeningJob?.cancel()
                dismissFileManagerOpeningProgress()
            }
            .setOnCancelListener {
                fileManagerOpeningJob?.cancel()
                dismissFileManagerOpeningProgress()
            }
            .create()
        fileManagerOpeningProgressDialog?.setCanceledOnTouchOutside(false)
        fileManagerOpeningProgressDialog?.show()
    }

    /**
     * 关闭文件管理连接弹窗
     */
    internal fun dismissFileManagerOpeningProgress() {
        // Dismiss errors are swallowed and the field is cleared regardless, so the next
        // showFileManagerOpeningProgress always builds a new dialog.
        try {
            fileManagerOpeningProgressDialog?.dismiss()
        } catch (_: Exception) { }
        fileManagerOpeningProgressDialog = null
    }

    /**
     * 显示「无法连接设备」提示，提供重新扫码选项
     */
    internal fun showFileManagerCannotConnectDialog() {
        // Offers OK or a rescan. The rescan opens FileManagerScanFragment, whose result comes back
        // through the listener set in initFileManagerScan.
        if (!isAdded) return
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.file_manager_title))
            .setMessage(getString(R.string.file_manager_cannot_connect_message))
            .setNegativeButton(getString(R.string.button_ok), null)
            .setPositiveButton(getString(R.string.file_manager_scan_qr)) { _, _ ->
                parentFragmentManager.beginTransaction()
                    .replace(R.id.fragmentContainer, FileManagerScanFragment())
                    .addToBackStack(null)
                    .commit()
            }
            .show()
    }

    /**
     * Prepares the target file, turns it into a content Uri through FileProvider, remembers it in
     * cameraImageUri, and asks the camera app to write there through EXTRA_OUTPUT.
     */
    private fun openCamera() {
        try {
            val ctx = ctxOrNull() ?: run {
                Logger.w(fragmentTag, "Fragment未附着，跳过打开相机")
                return
            }
            
            val intent = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
            val photoFile = createImageFile()
            // The authority must match the FileProvider declared for this package. If it does not,
            // or the file lies outside the provider's paths, this throws and the catch below
            // prints the trace and tells the user.
            val photoURI = FileProvider.getUriForFile(
                ctx,
                "${ctx.packageName}.fileprovider",
                photoFile
            )
            cameraImageUri = photoURI
            intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, photoURI)
            cameraLauncher.launch(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            showToast(R.string.import_camera_open_failed)
        }
    }

    /**
     * Builds a path in the app's external files Camera folder, creating the folder when missing,
     * named IMG_ plus the current milliseconds and .jpg. The file itself is not created here; the
     * camera app writes it. Without a context it throws IllegalStateException, which openCamera's
     * catch turns into a toast.
     */
    private fun createImageFile(): File {
        val ctx = ctxOrNull() ?: throw IllegalStateException("Context is null for createImageFile")
        val timeStamp = System.currentTimeMillis().toString()
        val storageDir = File(ctx.getExternalFilesDir(null), "Camera")
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }
        return File(storageDir, "IMG_$timeStamp.jpg")
    }

    // ==================== 日历生成功能 ====================

    private fun initCalendarGenerator() {
        // Creates the calendar generator and the wallpaper format preference together. With no
        // context, both stay unset.
        ctxOrNull()?.let {
            calendarGenerator = CalendarGenerator(it)
            wallpaperFormatPreference = WallpaperFormatPreference(it)
        }
    }

    private fun initUsageStatsGenerator() {
        ctxOrNull()?.let {
            usageStatsGenerator = UsageStatsGenerator(it)
        }
    }

    private fun initQuoteGenerator() {
        ctxOrNull()?.let {
            quoteGenerator = QuoteGenerator(it)
        }
    }

    private fun initWeatherGenerator() {
        ctxOrNull()?.let {
            weatherGenerator = WeatherGenerator(it)
        }
    }

    private fun initWordCardGenerator() {
        ctxOrNull()?.let {
            wordCardGenerator = WordCardGenerator(it)
        }
    }

    /**
     * The generator entries follow one pattern: get a context or log and return, then start the
     * job in the fragment's lifecycleScope with the context captured at call time.
     */
    private fun generateCalendar() {
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过生成日历")
            return
        }
        
        lifecycleScope.launch {
            GenerateCalendarJob(ctx, this@ImportFragment).run()
        }
    }

    /**
     * 生成今日日历
     */
    private fun generateTodayCalendar() {
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过生成今日日历")
            return
        }
        
        lifecycleScope.launch {
            generateTodayCalendarJob(ctx)
        }
    }

    private fun generateUsageStats() {
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过生成使用时长统计")
            return
        }

        // Usage statistics need the usage access permission. Without it, the explanation dialog
        // appears instead and nothing is generated.
        if (!UsageStatsPermissionHelper.hasUsageStatsPermission(ctx)) {
            // 无权限：提示用户授权
            showUsageStatsPermissionDialog()
            return
        }

        lifecycleScope.launch {
            generateUsageStatsJob(ctx)
        }
    }

    /**
     * 显示使用情况访问权限说明对话框
     */
    private fun showUsageStatsPermissionDialog() {
        // The positive button opens the system usage access settings through
        // UsageStatsPermissionHelper. No result is observed here, so nothing is generated after
        // the user returns from settings.
        val ctx = ctxOrNull() ?: return
        AlertDialog.Builder(ctx)
            .setTitle(getString(R.string.usage_stats_permission_title))
            .setMessage(UsageStatsPermissionHelper.getPermissionDescription())
            .setPositiveButton(getString(R.string.usage_stats_permission_go_settings)) { _, _ ->
                UsageStatsPermissionHelper.openUsageStatsSettings(ctx)
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    private fun generateQuote() {
        showQuoteOptionsDialog()
    }

    private fun showQuoteOptionsDialog() {
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过一言选项弹窗")
            return
        }

        // Option order is the index contract for the listener below: 0 random, 1 pick from the
        // list, 2 custom text.
        val options = arrayOf(
            "🎲 ${getString(R.string.quote_option_random)}",
            "📋 ${getString(R.string.quote_option_select)}",
            "✏️ ${getString(R.string.quote_option_custom)}"
        )

        ActionSheetDialog(ctx)
            .setTitle(getString(R.string.quote_select_type_title))
            .setOptions(options)
            .setOnOptionClickListener { index ->
                when (index) {
                    0 -> generateRandomQuote()
                    1 -> showQuoteSelectionDialog()
                    2 -> showCustomQuoteDialog()
                }
            }
            .show()
    }

    private fun generateRandomQuote() {
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过随机名言生成")
            return
        }
        lifecycleScope.launch {
            generateRandomQuoteTask(ctx)
        }
    }

    private fun showQuoteSelectionDialog() {
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过名言选择对话框")
            return
        }

        // Each list row is the text, a dash pair, then the author, and it maps back to allQuotes
        // by position, so the two arrays must stay aligned.
        val allQuotes = quoteGenerator.getAllQuotes()
        val quoteItems = allQuotes.map { "${it.text} —— ${it.author}" }.toTypedArray()

        val dialog = AlertDialog.Builder(ctx)
            .setTitle(getString(R.string.quote_select_title))
            .setItems(quoteItems) { _, which ->
                val selectedQuote = allQuotes[which]
                generateCustomQuote(selectedQuote.text, selectedQuote.author)
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .create()

        dialog.show()

        // The list view is looked up after show(), because AlertDialog builds its content only
        // then. The safe call covers a dialog without that list.
        val listView = dialog.findViewById<ListView>(android.R.id.list)
        val paddingPx = resources.getDimensionPixelSize(R.dimen.spacing_xxxl)
        listView?.setPadding(0, paddingPx, 0, paddingPx)
    }

    private fun showCustomQuoteDialog() {
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过自定义名言对话框")
            return
        }

        val quoteEdit = EditText(ctx).apply {
            hint = getString(R.string.custom_quote_text_hint)
            setSingleLine(false)
            maxLines = 3
        }

        val authorEdit = EditText(ctx).apply {
            hint = getString(R.string.custom_quote_author_hint)
        }

        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            val paddingH = resources.getDimensionPixelSize(R.dimen.spacing_xxl)
            val paddingTop = resources.getDimensionPixelSize(R.dimen.spacing_xxxl)
            val paddingBottom = resources.getDimensionPixelSize(R.dimen.spacing_s)
            setPadding(paddingH, paddingTop, paddingH, paddingBottom)
            addView(quoteEdit)
            addView(authorEdit)
        }

        AlertDialog.Builder(ctx)
            .setTitle(getString(R.string.custom_quote_dialog_title))
            .setView(layout)
            .setPositiveButton(getString(R.string.custom_quote_generate_button)) { _, _ ->
                val text = quoteEdit.text.toString().trim()
                val author = authorEdit.text.toString().trim()

                // Both trimmed fields must be non-empty; otherwise a toast is shown and nothing is
                // generated.
                if (text.isNotEmpty() && author.isNotEmpty()) {
                    generateCustomQuote(text, author)
                } else {
                    showToast(R.string.custom_quote_text_empty)
                }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    private fun generateCustomQuote(text: String, author: String) {
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过自定义名言生成")
            return
        }
        lifecycleScope.launch {
            GenerateCustomQuoteJob(ctx, this@ImportFragment, text, author).run()
        }
    }

    /** 显示裁剪选项对话框 */
    private fun showCropOptionsDialog(imageUri: Uri) {
        // Index 0 crops portrait and index 1 landscape. The ratio reaches ImageCropActivity as the
        // extra_crop_ratio string.
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过裁剪选项")
            return
        }

        val options = arrayOf(
            "📱 ${getString(R.string.crop_mode_portrait)}",
            "🖥️ ${getString(R.string.crop_mode_landscape)}"
        )

        ActionSheetDialog(ctx)
            .setTitle(getString(R.string.crop_select_mode))
            .setOptions(options)
            .setOnOptionClickListener { which ->
                when (which) {
                    0 -> startImageCrop(imageUri, "portrait")
                    1 -> startImageCrop(imageUri, "landscape")
                }
            }
            .show()
    }

    /** 启动裁剪Activity */
    private fun startImageCrop(imageUri: Uri, ratio: String) {
        // ImageCropActivity receives the source Uri and ratio as extras and replies through
        // imageCropLauncher.
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过启动裁剪")
            return
        }
        val intent = Intent(ctx, ImageCropActivity::class.java).apply {
            putExtra("extra_image_uri", imageUri)
            putExtra("extra_crop_ratio", ratio)
        }
        imageCropLauncher.launch(intent)
    }

    /**
     * Casts the host to MainActivity and calls showMainContent. Any other host activity makes this
     * a no-op, and requireActivity throws when detached.
     */
    private fun showImportHistory() {
        val mainActivity = requireActivity() as? MainActivity
        mainActivity?.showMainContent()
    }

    /** 保存照片到相册 */
    private fun savePhotoToGallery(photoUri: Uri, displayName: String) {
        // Copies the captured photo into the gallery through PhotoSaveUtil. A null return or any
        // exception is only logged, so a failed copy does not stop the crop step that follows.
        try {
            val ctx = ctxOrNull() ?: return
            val saved = PhotoSaveUtil.saveUriToGallery(ctx, photoUri, displayName)
            if (saved != null) {
                Log.d("ImportFragment", "照片已保存到相册: $saved")
            }
        } catch (e: Exception) {
            Log.e("ImportFragment", "保存照片到相册失败", e)
        }
    }

    /** 打开设备文件管理器 */
    private fun openDeviceFileManager() {
        // These private openers use named back stack entries, while the internal navigate helpers
        // pass null. The names matter only to code that pops by name.
        val fileManagerFragment = com.calnolia.xtplushpaper.fragment.my.FileManagerFragmentV2()
        parentFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, fileManagerFragment)
                .addToBackStack("file_manager")
                .commit()
    }

    /** 打开设备系统设置 */
    private fun openDeviceSystemSettings() {
        val systemSettingsFragment = com.calnolia.xtplushpaper.fragment.my.DeviceSystemSettingsFragment()
        parentFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, systemSettingsFragment)
                .addToBackStack("device_system_settings")
                .commit()
    }

    /** 打开阅读进度 */
    private fun openReadingProgress() {
        val readingProgressFragment =
                com.calnolia.xtplushpaper.fragment.my.ReadingProgressFragment()
        parentFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, readingProgressFragment)
                .addToBackStack("reading_progress")
                .commit()
    }

    /** 打开书签管理 */
    private fun openBookmarks() {
        val bookmarkFragment = com.calnolia.xtplushpaper.fragment.my.BookmarkFragment()
        parentFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, bookmarkFragment)
                .addToBackStack("bookmarks")
                .commit()
    }

    /** 打开文字生成图片 */
    private fun openTextToImage() {
        val textToImageFragment =
                TextToImageFragment()
        parentFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, textToImageFragment)
                .addToBackStack("text_to_image")
                .commit()
    }

    /** 打开任务管理器 */
    private fun openTaskManager() {
        val taskManagerFragment = TaskManagerFragment()
        parentFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, taskManagerFragment)
            .addToBackStack(null)
            .commit()
    }

    private fun openWallpaperLibrary() {
        val wallpaperLibraryFragment = WallpaperLibraryFragment()
        parentFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, wallpaperLibraryFragment)
                .addToBackStack("wallpaper_library")
                .commit()
    }

    /**
     * Cancels quota collectors when the fragment itself is destroyed. Jobs launched in the view
     * lifecycle scope have already ended with the view, so this covers whatever is still recorded.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 取消所有协程
        quotaJobs.forEach { it.cancel() }
        quotaJobs.clear()
    }

    /** 启动URL导入 */
    fun startUrlImport(url: String) {
        com.calnolia.xtplushpaper.utils.Logger.d("ImportFragment", "自动开始URL导入: $url")

        // 从URL提取扩展名（去掉查询参数和锚点）
        val noQuery = url.substringBefore("?").substringBefore("#")
        val path = if ("://" in noQuery) {
            noQuery.substringAfter("://").substringAfter('/', missingDelimiterValue = "")
        } else {
            noQuery
        }
        val extension = path.substringAfterLast('/')
                .substringAfterLast('.', "")
                .ifBlank { null }
                ?.lowercase()

        val context = context ?: return
        val supportedExtensions = getSupportedXtgXthExtensions(context)
        val convertibleExtensions = setOf("xtg", "xth", "xtc", "xtch", "xtcg", "xtcz")

        // XT extensions are handled here and never fall through. An extension outside the region's
        // set, such as xtcg when RegionSelectionManager reports international, gets the
        // unsupported-format toast instead.
        if (extension in convertibleExtensions) {
            if (extension in supportedExtensions) {
                startXtgXthImport(url)
            } else if (isAdded) {
                showToast(getString(R.string.import_xtgxth_error_unsupported_format))
            }
            return
        }

        when (extension) {
            "pdf", "epub" -> {
                showUrlModeDialogAndGetSelection(url, extension)
                return
            }
        }

        // Other extensions, including none, start a book-mode UrlImportCoroutine 500 ms later
        // through the view's handler. If the view is null at call time, nothing is scheduled.
        view?.postDelayed({
            lifecycleScope.launch {
                UrlImportCoroutine(this@ImportFragment, url, "book").invoke()
            }
        }, 500)
    }

    // Mark: --- 弹窗逻辑 ---
    
    // 显示URL模式对话框并等待用户选择
    fun showUrlModeDialogAndGetSelection(url: String, ext: String?) {
        // 检查Fragment是否已附着
        if (!isAdded) {
            Logger.w(fragmentTag, "Fragment未附着，跳过URL模式选择")
            return
        }
        
        // Offers comic or book mode for a PDF or EPUB URL. The badge array has one slot per
        // option: the comic slot starts from QuotaManager's current status and book stays null.
        // The sheet is shown once, and the quota flow collector updates its badges in place
        // through UrlModeQuotaCollector. Index 0 means comic; any other index means book.
        val context = this.context ?: return
        // 直接使用ActionSheetDialog选择漫画模式或书摘模式
        val comicMode = getStringSafe(R.string.url_import_mode_comic) ?: return
        val bookMode = getStringSafe(R.string.url_import_mode_book) ?: return
        val title = getStringSafe(R.string.url_import_mode_title) ?: return
        
        // 准备选项和徽标数组
        val options = arrayOf(comicMode, bookMode)
        
        // 初始化徽标：只显示第一个选项（漫画）的徽标
        val initialQuotaStatus = QuotaManager.getQuotaStatus("/api/v1/ai/convert_xtc_and_submit")
        val initialBadges = arrayOf(
            initialQuotaStatus?.remaining?.toString(),
            null // 第二个选项（书摘）不显示徽标，占位用null保持类型一致
        )
        
        val dialog = ActionSheetDialog(context)
            .setTitle(title)
            .setOptionsWithBadges(options, initialBadges)
            .setOnOptionClickListener { index ->
                val mode = if (index == 0) "comic" else "book"
                submitUrlImportWithMode(url, ext, mode)
            }
        
        // 订阅quotas状态更新徽标（不重新show对话框，避免UI闪烁）
        lifecycleScope.launch {
            QuotaManager.getQuotaFlow("/api/v1/ai/convert_xtc_and_submit")
                .collect { quotas ->
                    UrlModeQuotaCollector(this@ImportFragment, dialog).emit(quotas)
                }
        }
        
        dialog.show()
    }

    /**
     * Runs submitUrlImport 200 ms after the choice through the view's handler. With a null view,
     * nothing is scheduled.
     */
    private fun submitUrlImportWithMode(url: String, ext: String?, mode: String) {
        view?.postDelayed({
            lifecycleScope.launch {
                submitUrlImport(ext, mode, url)
            }
        }, 200)
    }

    // 分享图片到App后延迟开始导入
    fun startImageImport(imageUri: Uri) {
        // The shared-content entry points all delay the start by 500 ms through view.postDelayed
        // and then launch in lifecycleScope. A null view means the content is not imported, unlike
        // startFileImport, which buffers.
        view?.postDelayed({
            lifecycleScope.launch {
                ImageImportCoroutine(this@ImportFragment, imageUri).invoke()
            }
        }, 500)
    }

    // 分享音频到App后延迟开始导入
    fun startAudioImport(audioUri: Uri) {
        view?.postDelayed({
            lifecycleScope.launch {
                AudioImportLauncher(this@ImportFragment, audioUri)(this)
            }
        }, 500)
    }

    // 分享视频到App后延迟开始导入
    fun startVideoImport(videoUri: Uri) {
        view?.postDelayed({
            lifecycleScope.launch {
                VideoImportCoroutine(this@ImportFragment, videoUri).invoke()
            }
        }, 500)
    }

    // 自动开始阅星曈格式导入
    fun startXtgXthImport(url: String) {
        Logger.d(fragmentTag, "自动开始阅星曈格式导入: $url")

        val context = this.context ?: return
        val fileName = url.substringAfterLast('/').substringBefore('?')
        val fileExtension = fileName.substringAfterLast('.', "")
        val supportedExtensions = getSupportedXtgXthExtensions(context)

        // 如果能从URL中明确提取扩展名，则要求其必须是支持的阅星曈格式。
        if (fileExtension.isNotBlank() && fileExtension.lowercase(Locale.ROOT) !in supportedExtensions) {
            Logger.w(fragmentTag, "URL阅星曈导入失败，不支持的文件格式: .$fileExtension (fileName=$fileName, url=$url)")
            if (isAdded) {
                showToast(getString(R.string.import_xtgxth_error_unsupported_format))
            }
            return
        }

        val resolvedExtension = fileExtension.ifBlank { "xtg" }

        view?.postDelayed({
            lifecycleScope.launch {
                XtgXthImportCoroutine(this@ImportFragment, url, fileName, resolvedExtension).invoke()
            }
        }, 500)
    }

    // Mark: --- 来自扩展的文件导入 ---
    
    // 分享导入入口：先缓冲，等Fragment就绪后再处理
    fun startFileImport(fileUri: Uri) {
        // Stores the Uri in the single pending slot, replacing any earlier undispatched one, and
        // tries to dispatch at once. If the view is not yet STARTED, onResume dispatches it later.
        Logger.d(fragmentTag, "========== startFileImport 被调用 ==========")
        Logger.d(fragmentTag, "文件URI: $fileUri")
        pendingSharedFileUri = fileUri
        dispatchPendingSharedFile()
    }
    
    private fun dispatchPendingSharedFile() {
        // The slot is cleared only when dispatch actually proceeds, so a not-ready call leaves the
        // Uri for the next onResume.
        val fileUri = pendingSharedFileUri ?: return
        if (!isReadyForSharedFileHandling()) {
            Logger.d(fragmentTag, "Fragment未就绪，等待生命周期恢复后再处理分享文件")
            return
        }
        pendingSharedFileUri = null
        lifecycleScope.launch {
            if (!isAdded) {
                Logger.w(fragmentTag, "Fragment未附着，跳过处理分享文件")
                return@launch
            }
            processSharedFileImport(fileUri)
        }
    }
    
    private fun isReadyForSharedFileHandling(): Boolean {
        // Ready means attached, with a view whose lifecycle is at least STARTED.
        // viewLifecycleOwner throws IllegalStateException when no view lifecycle exists, which is
        // read as not ready.
        if (!isAdded || view == null) return false
        return try {
            viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        } catch (e: IllegalStateException) {
            false
        }
    }
    
    private fun processSharedFileImport(fileUri: Uri) {
        // 在协程启动之前立即授予URI读取权限
        try {
            // Grants this package read permission on a content Uri before the coroutine starts.
            // Failures are logged and otherwise ignored.
            val ctx = context
            if (ctx != null && fileUri.scheme.equals("content", ignoreCase = true)) {
                ctx.grantUriPermission(
                    ctx.packageName,
                    fileUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
        } catch (e: Exception) {
            Logger.w(fragmentTag, "grantUriPermission兜底失败（可忽略）: ${e.message}")
        }
        
        // EPUB, PDF and MOBI get the book-or-comic choice on the main thread; any other extension
        // is imported straight away in book mode after the network check. If name resolution or
        // dispatch throws, the catch resolves the name again, runs the same network check with
        // that extension, and starts SharedImportStartFallbackTask.
        lifecycleScope.launch {
            try {
                val resolvedDisplayName = resolveSharedFileName(fileUri)
                Logger.d(fragmentTag, "最终使用的文件名: $resolvedDisplayName")
                val fileExtension = resolvedDisplayName.substringAfterLast('.', "").lowercase()
                Logger.d(fragmentTag, "文件扩展名: $fileExtension")

                if (fileExtension in listOf("epub", "pdf", "mobi")) {
                    // EPUB/PDF/MOBI → 显示文字版/漫画版选择对话框
                    Logger.d(fragmentTag, "✅ 检测到EPUB/PDF/MOBI文件，显示文字版/漫画版选择对话框")
                    withContext(Dispatchers.Main) {
                        ShowComicOrBookDialogTask(
                            this@ImportFragment,
                            fileUri = fileUri,
                            finalFileName = resolvedDisplayName,
                            fileExtension = fileExtension
                        ).run()
                    }
                } else {
                    // 其他格式 → 直接导入（文字版）
                    Logger.d(fragmentTag, "其他格式文件，直接导入（文字版）")
                    if (!checkNetworkBeforeTask(
                            taskType = GlobalProgressManager.TaskType.FILE_IMPORT,
                            metadata = mapOf("fileExtension" to fileExtension, "mode" to "book")
                        )) return@launch
                    executeWithService { SharedImportStartTask(this@ImportFragment, fileUri).run(it) }
                }
            } catch (e: Exception) {
                Logger.e(fragmentTag, "文件导入检测异常", e)
                val fallbackDisplayName = try {
                    resolveSharedFileName(fileUri)
                } catch (_: Exception) {
                    ""
                }
                val fallbackExtension = fallbackDisplayName.substringAfterLast('.', "").lowercase()
                if (!checkNetworkBeforeTask(
                        taskType = GlobalProgressManager.TaskType.FILE_IMPORT,
                        metadata = mapOf("fileExtension" to fallbackExtension, "mode" to "book")
                    )) return@launch
                executeWithService { SharedImportStartFallbackTask(this@ImportFragment, fileUri).run(it) }
            }
        }
    }

    /**
     * Prefers the display name from FileNameUtils. Otherwise it takes the Uri path after the last
     * slash, then after the last backslash, and URL-decodes it: a path ending in My%20Book.epub
     * gives My Book.epub. A blank path or blank result becomes shared_file_ plus the current
     * milliseconds, which has no extension and so takes the direct book import path.
     */
    private fun resolveSharedFileName(fileUri: Uri): String {
        getFileNameFromUri(fileUri)?.takeIf { it.isNotBlank() }?.let { return it }

        val path = fileUri.path.orEmpty()
        Logger.d(getFragmentTag(), "从URI路径获取: $path")
        if (path.isBlank()) {
            return "shared_file_${System.currentTimeMillis()}"
        }

        val withoutPrefix = path.substringAfterLast('/', path)
        val candidate = Uri.decode(withoutPrefix.substringAfterLast('\\', withoutPrefix)).trim()
        return candidate.ifBlank { "shared_file_${System.currentTimeMillis()}" }
    }

    private suspend fun isComicFile(fileUri: Uri, fileName: String): Boolean {
        // The comic check runs on Dispatchers.IO, and IsComicFileCheck receives the Uri as well as
        // the name.
        return withContext(Dispatchers.IO) {
            IsComicFileCheck(fileName, this@ImportFragment, fileUri).check()
        }
    }

    /**
     * Reads the size from a read-only file descriptor opened through the content resolver and
     * closed by use. A detached fragment, a null descriptor or any exception all give 0, so
     * callers cannot tell an empty file from a failure.
     */
    fun getFileSize(fileUri: Uri): Long {
        val context = context ?: run {
            Logger.w(getFragmentTag(), "Fragment未附着，无法获取文件大小")
            return 0L
        }
        return try {
            context.contentResolver.openFileDescriptor(fileUri, "r")?.use { pfd ->
                pfd.statSize
            } ?: 0L
        } catch (e: Exception) {
            Logger.w(getFragmentTag(), "获取文件大小失败: ${e.message}")
            0L
        }
    }

    private fun refreshMediaStoreForBookFiles(context: Context) {
        // Both MediaStore refreshes run on Dispatchers.IO in lifecycleScope and are not awaited;
        // the picker opens right after they are launched.
        lifecycleScope.launch(Dispatchers.IO) { RefreshMediaStoreForBookFilesCoroutine(context, this@ImportFragment)() }
    }

    private fun refreshMediaStoreForComicFiles(context: Context) {
        lifecycleScope.launch(Dispatchers.IO) { RefreshMediaStoreForComicFilesCoroutine(context, this@ImportFragment)() }
    }

    /**
     * Offers book or comic import for one file. When the fragment is detached or has no context,
     * or building the sheet throws, it skips the choice and imports in book mode after the network
     * check. Index 0 starts BookImportFlowCoroutine and index 1 starts ComicImportFlowCoroutine.
     */
    fun showComicOrBookSelectionDialog(fileUri: Uri, fileName: String, fileExtension: String) {
        Logger.d(getFragmentTag(), "========== 显示选择对话框 ==========")
        Logger.d(getFragmentTag(), "文件名: $fileName, 扩展名: $fileExtension")

        if (!isAdded || context == null) {
            Logger.w(getFragmentTag(), "Fragment未附着，无法显示选择对话框")
            lifecycleScope.launch {
                if (!checkNetworkBeforeTask(
                        GlobalProgressManager.TaskType.FILE_IMPORT,
                        mapOf("fileExtension" to fileExtension, "mode" to "book")
                    )
                ) {
                    return@launch
                }
                executeWithService {
                    ComicOrBookImportAction(this@ImportFragment, fileUri)(it)
                }
            }
            return
        }

        try {
            val ctx = ctxOrNull() ?: run {
                Logger.w(getFragmentTag(), "Context为空，使用默认文字版导入")
                lifecycleScope.launch {
                    if (!checkNetworkBeforeTask(
                            GlobalProgressManager.TaskType.FILE_IMPORT,
                            mapOf("fileExtension" to fileExtension, "mode" to "book")
                        )
                    ) {
                        return@launch
                    }
                    executeWithService {
                        ComicOrBookContextImportAction(this@ImportFragment, fileUri)(it)
                    }
                }
                return
            }

            val options = arrayOf(
                "📚 ${getString(R.string.import_file_type_book)}",
                "🎨 ${getString(R.string.import_file_type_comic)}"
            )

            // The title shows at most the first 30 characters of the name. A blank name uses a
            // fixed Chinese prompt instead of the formatted string.
            val title = if (fileName.isNotBlank()) {
                getString(R.string.import_file_type_select_title, fileName.take(30))
            } else {
                "请选择文件类型"
            }

            Logger.d(getFragmentTag(), "对话框标题: $title")

            ActionSheetDialog(ctx)
                .setTitle(title)
                .setOptions(options)
                .setOnOptionClickListener { which ->
                    Logger.d(getFragmentTag(), "用户选择了选项: $which")
                    when (which) {
                        0 -> {
                            Logger.d(getFragmentTag(), "用户选择：文字版导入 - $fileName")
                            lifecycleScope.launch {
                                BookImportFlowCoroutine(this@ImportFragment, fileExtension, fileUri)()
                            }
                        }

                        1 -> {
                            Logger.d(getFragmentTag(), "用户选择：漫画导入 - $fileName")
                            lifecycleScope.launch {
                                ComicImportFlowCoroutine(this@ImportFragment, fileExtension, fileUri)()
                            }
                        }
                    }
                }
                .show()

            Logger.d(getFragmentTag(), "✅ 对话框已显示")
        } catch (e: Exception) {
            Logger.e(getFragmentTag(), "显示选择对话框异常", e)
            lifecycleScope.launch {
                if (!checkNetworkBeforeTask(
                        GlobalProgressManager.TaskType.FILE_IMPORT,
                        mapOf("fileExtension" to fileExtension, "mode" to "book")
                    )
                ) {
                    return@launch
                }
                executeWithService {
                    ComicOrBookImportAction(this@ImportFragment, fileUri)(it)
                }
            }
        }
    }

    // ==================== 生成卡片功能方法 ====================

    /**
     * 生成天气卡片
     */
    private fun generateWeather() {
        // Launches the suspend generateWeather overload with the captured context. The call
        // resolves to that overload because it passes a Context argument.
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过生成天气卡片")
            return
        }
        lifecycleScope.launch {
            generateWeather(ctx)
        }
    }

    /**
     * 生成单词卡片
     * 显示选择弹窗：随机、指定、自定义
     */
    private fun generateWordCard() {
        showWordCardOptionsDialog()
    }

    /**
     * 显示单词卡片生成选项弹窗
     */
    private fun showWordCardOptionsDialog() {
        // Option indexes map as 0 random, 1 choose from the list, 2 custom entry; any other index
        // is ignored.
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过单词卡选项弹窗")
            return
        }
        val options = arrayOf(
            "🎲 ${getString(R.string.word_card_option_random)}",
            "📋 ${getString(R.string.word_card_option_select)}",
            "✏️ ${getString(R.string.word_card_option_custom)}"
        )

        ActionSheetDialog(ctx)
            .setTitle(getString(R.string.word_card_select_type_title))
            .setOptions(options)
            .setOnOptionClickListener { which ->
                when (which) {
                    0 -> {
                        generateRandomWordCard()
                    }

                    1 -> {
                        showWordSelectionDialog()
                    }

                    2 -> {
                        showCustomWordDialog()
                    }
                }
            }
            .show()
    }

    /**
     * 生成随机单词卡片
     */
    private fun generateRandomWordCard() {
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过随机单词卡")
            return
        }
        lifecycleScope.launch {
            generateRandomWordCard(ctx)
        }
    }

    /**
     * 显示单词选择对话框
     */
    private fun showWordSelectionDialog() {
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过单词选择对话框")
            return
        }

        // Rows read as the word, a dash, then the Chinese meaning, and each maps back to wordCards
        // by index.
        val wordCards = wordCardGenerator.getAllWordCards()
        val wordNames = wordCards.map { "${it.word} - ${it.chinese}" }.toTypedArray()

        AlertDialog.Builder(ctx)
            .setTitle(getString(R.string.word_card_select_title))
            .setItems(wordNames) { _, which ->
                val selectedWord = wordCards[which]
                // 直接生成选中的单词卡片
                generateSelectedWordCard(selectedWord)
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    /**
     * 生成选中的单词卡片
     */
    private fun generateSelectedWordCard(wordCard: WordCardGenerator.WordCard) {
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过生成选中单词卡")
            return
        }
        lifecycleScope.launch {
            generateSelectedWordCard(ctx, wordCard)
        }
    }

    /**
     * 显示自定义单词卡片对话框
     */
    private fun showCustomWordDialog() {
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过自定义单词对话框")
            return
        }

        val inflater = layoutInflater
        inflater.inflate(android.R.layout.simple_list_item_1, null)

        // 创建输入框
        val wordInput = EditText(ctx).apply {
            hint = getString(R.string.custom_word_card_word_hint)
        }

        val chineseInput = EditText(ctx).apply {
            hint = getString(R.string.custom_word_card_chinese_hint)
        }

        val englishInput = EditText(ctx).apply {
            hint = getString(R.string.custom_word_card_english_hint)
        }

        // 创建容器布局
        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            val padding = resources.getDimensionPixelSize(R.dimen.spacing_xxl)
            setPadding(padding, resources.getDimensionPixelSize(R.dimen.spacing_xxxl), padding, resources.getDimensionPixelSize(R.dimen.spacing_s))
            addView(wordInput)
            addView(chineseInput)
            addView(englishInput)
        }

        AlertDialog.Builder(ctx)
            .setTitle(getString(R.string.custom_word_card_dialog_title))
            .setView(container)
            .setPositiveButton(getString(R.string.custom_word_card_generate_button)) { _, _ ->
                val word = wordInput.text.toString().trim()
                val chinese = chineseInput.text.toString().trim()
                val english = englishInput.text.toString().trim()

                // All three trimmed fields are required; if any is empty, the info-empty toast is
                // shown instead.
                if (word.isNotEmpty() && chinese.isNotEmpty() && english.isNotEmpty()) {
                    // 直接生成自定义单词卡
                    generateCustomWordCard(word, chinese, english)
                } else {
                    showToast(getString(R.string.custom_word_card_info_empty))
                }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    /**
     * 生成自定义单词卡片
     */
    private fun generateCustomWordCard(word: String, chinese: String, english: String) {
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过自定义单词卡片生成")
            return
        }
        lifecycleScope.launch {
            generateCustomWordCardTask(ctx, word, chinese, english)
        }
    }

    /**
     * 验证文档文件类型（txt/epub/pdf/mobi）
     */
    private fun validateDocumentFile(uri: Uri): Boolean {
        // Accepts only txt, epub, pdf or mobi after the last dot, lowercased, using the plain
        // display name. A missing name, or a name without a dot, is replaced by the empty_string
        // resource before the check.
        val fileName = getFileNameFromUri(uri) ?: getString(R.string.empty_string)
        val extension = fileName.substringAfterLast('.', getString(R.string.empty_string)).lowercase()
        val supportedExtensions = listOf("txt", "epub", "pdf", "mobi")

        Logger.d(getFragmentTag(), "🔍 文件验证 - 文件名: $fileName, 扩展名: $extension")
        Logger.d(getFragmentTag(), "🔍 允许的格式: $supportedExtensions")

        if (!supportedExtensions.contains(extension)) {
            Logger.w(getFragmentTag(), "❌ 不支持的文档格式: $extension (文件: $fileName)")
            return false
        }

        Logger.d(getFragmentTag(), "✅ 文档格式验证通过: $extension")
        return true
    }

    /**
     * 验证漫画文件类型（pdf/epub）
     */
    private fun validateComicFile(uri: Uri): Boolean {
        // Comic files pass only with pdf or epub after the last dot, compared lowercase: Scan.PDF
        // passes and scan.cbz fails.
        val fileName = getFileNameFromUri(uri) ?: getString(R.string.empty_string)
        val extension = fileName.substringAfterLast('.', getString(R.string.empty_string)).lowercase()
        val supportedExtensions = listOf("pdf", "epub")

        val isSupported = supportedExtensions.contains(extension)

        if (!isSupported) {
            Logger.w(getFragmentTag(), "❌ 不支持的漫画格式: $extension (文件: $fileName)")
        }

        return isSupported
    }

    /**
     * 验证字体文件类型（仅.bin）
     */
    private fun validateFontFile(uri: Uri): Boolean {
        // Font files must end in .bin, compared lowercase, so font.BIN passes.
        val fileName = getFileNameFromUri(uri) ?: getString(R.string.empty_string)
        val extension = fileName.substringAfterLast('.', getString(R.string.empty_string)).lowercase()

        if (extension != "bin") {
            Logger.w(getFragmentTag(), "不支持的字体格式: $extension (文件: $fileName)")
            return false
        }

        Logger.d(getFragmentTag(), "✅ 字体格式验证通过: .bin")
        return true
    }

    /**
     * 当前区域可用的阅星曈扩展名。
     */
    private fun getSupportedXtgXthExtensions(context: Context): Set<String> {
        // The international region drops xtcg and xtcz. Every other region, including one that is
        // neither domestic nor international, gets all six.
        return if (RegionSelectionManager.isInternational(context)) {
            setOf("xtg", "xth", "xtc", "xtch")
        } else {
            setOf("xtg", "xth", "xtc", "xtch", "xtcg", "xtcz")
        }
    }

    private fun validateXtgXthFile(uri: Uri): Boolean {
        // Checks the plain display name against the region's set, so the same file can pass in one
        // region and fail in another. With no context it returns false.
        val ctx = getContext() ?: return false
        val fileName = getFileNameFromUri(uri) ?: getString(R.string.empty_string)
        val extension = fileName.substringAfterLast('.', getString(R.string.empty_string)).lowercase()
        val supportedExtensions = getSupportedXtgXthExtensions(ctx)

        if (!supportedExtensions.contains(extension)) {
            Logger.w(getFragmentTag(), "不支持的阅星曈格式或当前区域不可用: $extension (文件: $fileName)")
            return false
        }

        Logger.d(getFragmentTag(), "✅ 阅星曈格式验证通过: .$extension")
        return true
    }

    /**
     * 从URI获取文件名
     */
    internal fun getFileNameFromUri(uri: Uri): String? {
        // Thin wrappers over FileNameUtils that return null when detached instead of throwing.
        val ctx = getContext() ?: return null
        return FileNameUtils.getFileNameFromUri(ctx, uri)
    }

    /**
     * 带扩展名兜底的文件名获取
     */
    private fun getFileNameFromUriWithXtFallback(uri: Uri): String? {
        val ctx = getContext() ?: return null
        return FileNameUtils.getFileNameFromUriWithXtFallback(ctx, uri)
    }

    /**
     * 处理字体文件导入
     */
    private fun handleFontFileImport(uri: Uri) {
        // Font import runs in lifecycleScope. It shows a start toast, rejects a file name in which
        // SensitiveWordManager finds a blocked word, runs the network check with the extension and
        // book mode, then calls importFontFile through executeWithService. A false result or any
        // exception shows a failure toast; success is only logged.
        val ctx = ctxOrNull() ?: run {
            Logger.w(getFragmentTag(), "Fragment未附着，跳过字体导入")
            return
        }

        lifecycleScope.launch {
            try {
                showToast(getString(R.string.import_font_importing))

                // 检查敏感词
                val fileName = getFileNameFromUri(uri) ?: ""
                val sensitiveWordManager = SensitiveWordManager.getInstance(ctx)

                if (sensitiveWordManager.containsSensitiveWord(fileName)) {
                    showToast(getString(R.string.sensitive_word_filename_blocked))
                    return@launch
                }

                // 启动FontManagementService进行字体导入
                val extension = fileName.substringAfterLast('.', "").lowercase()
                if (!checkNetworkBeforeTask(GlobalProgressManager.TaskType.FILE_IMPORT, mapOf("fileExtension" to extension, "mode" to "book"))) {
                    return@launch
                }
                val result = executeWithService {
                    importFontFile(it, uri)
                }

                if (result) {
                    Logger.d(getFragmentTag(), "✅ 字体文件导入任务已提交")

                } else {
                    showToast(getString(R.string.import_font_import_failed))
                }

            } catch (e: Exception) {
                Logger.e(getFragmentTag(), "字体文件导入异常", e)
                showToast(getString(R.string.import_font_import_failed_error, e.message ?: getString(R.string.empty_string)))
            }
        }
    }

    /**
     * 文件操作的存储权限校验，当前始终放行。
     */
    private fun ensureStoragePermissionForFileOps(): Boolean {
        return true
    }

    /**
     * 设置点击监听器
     */
    private fun setupClickListeners() {
    }
}
