/*
 * Builds the import screen: it inflates fragment_import and creates six import handlers that share
 * one FileDownloader and one DownloadedFileManager, then registers pickers, generators and click
 * listeners. When the background service connects, the same service is handed to every handler
 * that exists and to CloudTaskFramework. onViewCreated must run initServices before anything that
 * uses the handlers. The service may connect before the view is created or after a skipped
 * initialisation, so onServiceConnected checks each handler with isInitialized before touching it.
 */
package com.calnolia.xtplushpaper.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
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
import com.calnolia.xtplushpaper.quote.QuoteGenerator
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.usage.UsageStatsGenerator
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.weather.WeatherGenerator
import com.calnolia.xtplushpaper.wifi.WiFiManager
import com.calnolia.xtplushpaper.wordcard.WordCardGenerator
import kotlinx.coroutines.Job

/**
 * Most state here is lateinit, so reading a property before its init step has run throws
 * UninitializedPropertyAccessException.
 */
class ImportFragment : BaseServiceFragment() {

    /**
     * Returns whatever the base class's safeContext gives, and initServices reads null as "not
     * attached".
     */
    private fun ctxOrNull(): Context? = safeContext()

    private lateinit var fileDownloader: FileDownloader
    private lateinit var fileManager: DownloadedFileManager
    private lateinit var wifiManager: WiFiManager
    internal lateinit var readingStatsCache: ReadingStatsCache
    private lateinit var bookmarkCache: BookmarkCache

    /**
     * initServices builds all six handlers with the same context, downloader and file manager, so
     * downloads and saved files go through shared instances.
     */
    internal lateinit var urlImportHandler: UrlImportHandler
    internal lateinit var imageImportHandlerV2: ImageImportHandlerV2
    internal lateinit var clipboardImportHandler: ClipboardImportHandler
    internal lateinit var fileImportHandlerV2: FileImportHandlerV2
    internal lateinit var audioImportHandler: AudioImportHandler
    internal lateinit var xtgXthImportHandler: XtgXthImportHandler

    internal lateinit var calendarGenerator: CalendarGenerator
    internal lateinit var usageStatsGenerator: UsageStatsGenerator
    internal lateinit var quoteGenerator: QuoteGenerator
    internal lateinit var weatherGenerator: WeatherGenerator
    internal lateinit var wordCardGenerator: WordCardGenerator

    private lateinit var imagePickerLauncher: ActivityResultLauncher<Intent>
    private lateinit var imageCropLauncher: ActivityResultLauncher<Intent>
    private lateinit var cameraLauncher: ActivityResultLauncher<Intent>
    internal lateinit var filePickerLauncher: ActivityResultLauncher<Intent>
    private lateinit var audioPickerLauncher: ActivityResultLauncher<Intent>
    private var cameraImageUri: Uri? = null
    private var pendingSharedFileUri: Uri? = null
    private var isComicImportMode = false
    internal var isSelectingFontFile = false
    internal var isSelectingXtgXthFile = false

    private lateinit var tvUsername: TextView
    private lateinit var tvEmail: TextView
    private lateinit var tvVipBadge: TextView
    private lateinit var tvAvatar: TextView
    private lateinit var tvAccountChevron: TextView
    private lateinit var accountInfoCard: LinearLayout
    private lateinit var tvTimeBadge: TextView

    private lateinit var readingStatsContainer: LinearLayout
    private lateinit var tvTotalBooks: TextView
    private lateinit var tvTotalReadTime: TextView

    private lateinit var tvFileImportSubtitle: TextView
    private lateinit var btnDeviceSystemSettings: LinearLayout
    private lateinit var badgeFontImport: TextView
    private lateinit var badgeComicImport: TextView
    private lateinit var badgeXtgXthImport: TextView

    private lateinit var btnImportFromAlbum: LinearLayout
    private lateinit var btnImportFromCamera: LinearLayout
    private lateinit var btnImportFromFile: LinearLayout
    private lateinit var btnImportFromAudio: LinearLayout
    private lateinit var btnImportFromClipboard: LinearLayout
    private lateinit var btnImportFromLink: LinearLayout
    private lateinit var btnTextToImage: LinearLayout

    private lateinit var btnGenerateTodayCalendar: LinearLayout
    private lateinit var btnGenerateCalendar: LinearLayout
    private lateinit var btnGenerateUsageStats: LinearLayout
    private lateinit var btnGenerateQuote: LinearLayout
    private lateinit var btnGenerateWeather: LinearLayout

    private lateinit var badgeClipboard: TextView
    private lateinit var badgeUrlImport: TextView
    private lateinit var badgeWordCard: TextView
    private lateinit var badgeTodo: TextView

    private lateinit var btnImportWorkCard: LinearLayout
    private lateinit var btnGenerateWordCard: LinearLayout
    private lateinit var btnImportHistory: LinearLayout
    private lateinit var btnBookmarks: LinearLayout
    private lateinit var btnReadingProgress: LinearLayout
    private lateinit var btnDeviceFileManager: LinearLayout
    private lateinit var btnTransferHistory: LinearLayout
    private lateinit var btnWallpaperLibrary: LinearLayout
    private lateinit var btnTaskManager: LinearLayout

    private var quotaJobs: MutableList<Job> = ArrayList()

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself, and adding it here as well would give the view two parents.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_import, container, false)

    /**
     * Passes this fragment and the action to PushModeHintManager.maybeShowHint, which decides
     * whether and when the action runs.
     */
    private fun showPushModeHintThen(action: () -> Unit) {
        PushModeHintManager.maybeShowHint(this, action)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initServices comes first so that the handlers exist before the pickers and generators
        // are set up. setupClickListeners comes last so that no button can fire before the
        // launchers, views and generators it may use are assigned.
        initServices()
        initViews(view)
        initImagePicker()
        initImageCrop()
        initFilePicker()
        initAudioPicker()
        initCamera()
        initCalendarGenerator()
        initUsageStatsGenerator()
        initQuoteGenerator()
        initWeatherGenerator()
        initWordCardGenerator()
        setupClickListeners()
    }

    private fun initServices() {
        var ctx = ctxOrNull()
        // With no context the method returns before assigning anything, so every service and
        // handler stays uninitialised, and later code has to check isInitialized.
        if (ctx == null) {
            Logger.w(fragmentTag, "Fragment未附着，跳过服务初始化")
            return
        }

        // This downloader and this file manager are each created once here and passed to all six
        // handlers below.
        fileDownloader = FileDownloader(ctx)
        fileManager = DownloadedFileManager(ctx)
        // WiFiManager comes from getInstance, unlike the other services, which are built fresh for
        // each view creation.
        wifiManager = WiFiManager.getInstance(ctx)
        readingStatsCache = ReadingStatsCache(ctx)
        bookmarkCache = BookmarkCache(ctx)

        // All six handlers get the same three arguments, in the same order.
        urlImportHandler = UrlImportHandler(ctx, fileDownloader, fileManager)
        imageImportHandlerV2 = ImageImportHandlerV2(ctx, fileDownloader, fileManager)
        clipboardImportHandler = ClipboardImportHandler(ctx, fileDownloader, fileManager)
        fileImportHandlerV2 = FileImportHandlerV2(ctx, fileDownloader, fileManager)
        audioImportHandler = AudioImportHandler(ctx, fileDownloader, fileManager)
        xtgXthImportHandler = XtgXthImportHandler(ctx, fileDownloader, fileManager)
    }

    /**
     * This can run before onViewCreated has built the handlers, or after initServices returned
     * early, so each handler is injected only if its property is initialised. For example, if the
     * context was null, all six checks are false and only the CloudTaskFramework step runs.
     */
    override fun onServiceConnected(service: UnifiedBackgroundService) {
        super.onServiceConnected(service)
        // getString resolves through the fragment's context and throws IllegalStateException if
        // the fragment is not attached at this point.
        Logger.d(fragmentTag, "✅ ${getString(R.string.import_service_connected)}")

        if (::urlImportHandler.isInitialized) urlImportHandler.setBackgroundService(service)
        if (::imageImportHandlerV2.isInitialized) imageImportHandlerV2.setBackgroundService(service)
        if (::clipboardImportHandler.isInitialized) clipboardImportHandler.setBackgroundService(
            service
        )
        if (::fileImportHandlerV2.isInitialized) fileImportHandlerV2.setBackgroundService(service)
        if (::audioImportHandler.isInitialized) audioImportHandler.setBackgroundService(service)
        if (::xtgXthImportHandler.isInitialized) xtgXthImportHandler.setBackgroundService(service)

        // CloudTaskFramework is given the application context, not the fragment's own context. If
        // the fragment has no context, the Elvis branch only logs a warning and no service is
        // injected there.
        context?.applicationContext?.let {
            CloudTaskFramework.getInstance(it).setBackgroundService(service)
        } ?: Logger.w(fragmentTag, "Fragment context为空，跳过CloudTaskFramework注入")
    }
}
