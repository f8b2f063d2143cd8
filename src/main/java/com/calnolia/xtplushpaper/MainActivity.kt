/*
 * Hosts the single fragment container behind the bottom navigation and is the callback target for
 * sharing, auto push, Wi-Fi failure and push-mode events. onCreate binds the views, registers this
 * activity with TaskQueueManager and the view model, starts two collectors for the global progress
 * panel and, on first creation only, selects the import tab before handling the launch intent;
 * onDestroy unregisters the same listeners. Incoming intents wait in pendingIntent while no reader
 * is selected. Otherwise ShareManager parses them and calls back into the ShareCallback methods,
 * which forward imports to whichever ImportFragment is current, with sharedUrl and connectionMode
 * carrying state between those calls.
 */
package com.calnolia.xtplushpaper

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomnavigation.BottomNavigationView

import com.calnolia.xtplushpaper.api.DeviceAPI
import com.calnolia.xtplushpaper.base.BaseActivity
import com.calnolia.xtplushpaper.base.ServiceHolder
import com.calnolia.xtplushpaper.data.BoundDevice
import com.calnolia.xtplushpaper.data.DownloadedFile
import com.calnolia.xtplushpaper.dialog.PushModeDialog
import com.calnolia.xtplushpaper.dialog.WiFiConnectionFailureDialog
import com.calnolia.xtplushpaper.fragment.HotNewsFragment
import com.calnolia.xtplushpaper.fragment.bookstore.BookStoreFragment
import com.calnolia.xtplushpaper.fragment.my.ImportFragment
import com.calnolia.xtplushpaper.fragment.my.UserFragment
import com.calnolia.xtplushpaper.fragment.vision.VisionFragment
import com.calnolia.xtplushpaper.fragment.wallpaper.WallpaperLibraryFragment
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.manager.DeviceManager
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.manager.QuotaManager
import com.calnolia.xtplushpaper.manager.RegionSelectionManager
import com.calnolia.xtplushpaper.manager.TaskQueueManager
import com.calnolia.xtplushpaper.manager.ThemeManager
import com.calnolia.xtplushpaper.manager.UsageStatisticsManager
import com.calnolia.xtplushpaper.manager.UserSettingsManager
import com.calnolia.xtplushpaper.manager.WiFiConnectionFailureListener
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.service.PushModeNotificationListener
import com.calnolia.xtplushpaper.share.ShareManager
import com.calnolia.xtplushpaper.utils.DevicePathManager
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.viewmodel.MainViewModel

import java.io.File
import kotlinx.coroutines.launch

/**
 * 主界面Activity
 *
 * - 底部导航：导入（首页）、壁纸、书城、发现（Vision / 热点新闻）、我的
 * - 全局任务进度面板与紧凑状态提示
 * - 接收分享内容与 xtpaper:// 链接，交给 ShareManager 处理后转到导入页
 * - 启动后台服务、任务队列监听（WiFi连接失败、推送模式）、自动推送回调与配额同步
 */
class MainActivity : BaseActivity(),
    ShareManager.ShareCallback,
    WiFiConnectionFailureListener,
    MainViewModel.AutoPushCallback,
    PushModeNotificationListener {

    /**
     * Assigned in onCreate; because it is public and lateinit, reading it before onCreate runs
     * throws UninitializedPropertyAccessException.
     */
    lateinit var authManager: AuthManager
    /**
     * A new instance is created on every onCreate, and the app version is written through it each
     * time.
     */
    lateinit var usageStatisticsManager: UsageStatisticsManager

    // 未选中阅读器时暂存的分享Intent，选中后由 finishDeviceBinding 继续处理
    var pendingIntent: Intent? = null

    // 当前显示的WiFi连接失败弹窗
    var currentWiFiFailureDialog: AlertDialog? = null

    /**
     * Scoped to this activity by viewModels(), so it survives configuration changes; the callback
     * this activity sets on it is cleared again in onDestroy.
     */
    private val viewModel: MainViewModel by viewModels()
    /**
     * Starts as NONE and changes only through setConnectionMode or switchToWiFiMode; within this
     * class it is read only in the auto-push log line.
     */
    private var connectionMode = ConnectionMode.NONE
    // xtpaper://share 带入的链接：没有设备IP时切换WiFi直连后由导入页导入
    private var sharedUrl: String? = null

    /**
     * All view fields are bound in onCreate right after setContentView, and every UI callback
     * below assumes that has already happened.
     */
    private lateinit var bottomNavigation: BottomNavigationView
    private lateinit var tvInlineStatus: TextView
    private lateinit var globalProgressPanel: View
    private lateinit var tvGlobalTaskIcon: TextView
    private lateinit var tvGlobalTaskTitle: TextView
    private lateinit var tvGlobalTaskSubtitle: TextView
    private lateinit var tvGlobalTaskStatus: TextView
    private lateinit var tvGlobalTaskProgress: TextView
    private lateinit var tvGlobalTaskCount: TextView
    private lateinit var tvGlobalWiFiStatus: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView, so whatever it sets on the activity is
        // already in place when the layout inflates.
        ThemeManager.getInstance(this).applyTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        authManager = AuthManager.getInstance(this)
        usageStatisticsManager = UsageStatisticsManager(this)
        // Runs on lifecycleScope, so the write is cancelled if the activity is destroyed before it
        // finishes.
        lifecycleScope.launch { usageStatisticsManager.updateAppVersion(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE) }

        bottomNavigation = findViewById(R.id.bottomNavigation)
        tvInlineStatus = findViewById(R.id.tvInlineStatus)
        globalProgressPanel = findViewById(R.id.globalProgressPanel)
        tvGlobalTaskIcon = findViewById(R.id.tvGlobalTaskIcon)
        tvGlobalTaskTitle = findViewById(R.id.tvGlobalTaskTitle)
        tvGlobalTaskSubtitle = findViewById(R.id.tvGlobalTaskSubtitle)
        tvGlobalTaskStatus = findViewById(R.id.tvGlobalTaskStatus)
        tvGlobalTaskProgress = findViewById(R.id.tvGlobalTaskProgress)
        tvGlobalTaskCount = findViewById(R.id.tvGlobalTaskCount)
        tvGlobalWiFiStatus = findViewById(R.id.tvGlobalWiFiStatus)

        // Each selection builds a fresh fragment and replaces the container. Returning false for
        // an unknown id leaves the previous item selected.
        bottomNavigation.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_import -> showTab(ImportFragment())
                R.id.nav_wallpaper -> showTab(WallpaperLibraryFragment())
                R.id.nav_bookstore -> showTab(BookStoreFragment())
                // No fragment is committed here: setupBottomNavigation runs later in a coroutine,
                // while the listener returns true straight away.
                R.id.nav_discover -> lifecycleScope.launch { setupBottomNavigation() }
                R.id.nav_user -> showTab(UserFragment())
                else -> return@setOnItemSelectedListener false
            }
            true
        }
        // Sets the discover title asynchronously from the region setting, so it may change shortly
        // after the menu first appears.
        updateBottomNavigationText()

        // 后台服务、任务队列监听、自动推送回调、配额同步
        ServiceHolder.bindService(applicationContext)
        // Both listeners are set to null again in onDestroy, so the shared manager stops calling
        // into this activity once it is destroyed.
        TaskQueueManager.getInstance(this).setWiFiFailureListener(this)
        TaskQueueManager.getInstance(this).setPushModeListener(this)
        viewModel.setAutoPushCallback(this)
        // Not guarded by savedInstanceState, so quotas are synced again whenever the activity is
        // recreated, for example after a rotation.
        lifecycleScope.launch { QuotaManager.syncQuotas(this@MainActivity) }

        // 全局任务进度
        val progressManager = GlobalProgressManager.getInstance(this)
        // Each collector runs in its own coroutine, so one that keeps suspending cannot hold up
        // the other.
        lifecycleScope.launch { collectActiveTasks(progressManager) }
        lifecycleScope.launch { collectQueueStats(progressManager) }

        // The observed value is untyped: only a non-blank String reaches the UI, and any other
        // type or blank text is ignored.
        viewModel.statusMessage.observe(this, MainActivityObserverAdapter { message ->
            (message as? String)?.takeIf { it.isNotBlank() }?.let { showStatus(it) }
        })
        viewModel.errorMessage.observe(this, MainActivityObserverAdapter { message ->
            (message as? String)?.takeIf { it.isNotBlank() }?.let { showError(it) }
        })

        // Runs on first creation only; after recreation the fragment manager restores the current
        // tab itself, and handling the same launch intent again would repeat the share.
        if (savedInstanceState == null) {
            // Setting selectedItemId fires the listener above, which commits ImportFragment
            // synchronously with commitNow.
            bottomNavigation.selectedItemId = R.id.nav_import
            // 等导入页视图创建后再处理启动时带入的分享内容
            bottomNavigation.post { handleIncomingIntent(intent, false) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() pointing at the newest intent, so later reads do not see the original
        // launch intent.
        setIntent(intent)
        handleIncomingIntent(intent, true)
    }

    override fun onResume() {
        super.onResume()
        // 离开应用（如去系统WiFi设置）返回时弹窗仍在：已连上 E-Paper 热点则关闭并提示，否则关闭并提示任务已暂停
        if (currentWiFiFailureDialog?.isShowing != true) return
        lifecycleScope.launch {
            if (DeviceEndpointProvider.isHotspotMode(this@MainActivity)) {
                dismissWiFiFailureDialogIfShowing()
                showConnectedWiFiToast(getString(R.string.task_queue_wifi_connected_hotspot))
            } else {
                closeWiFiFailureDialogForUnconnectedEPaper()
            }
        }
    }

    override fun onDestroy() {
        // Undoes the wiring from onCreate and dismisses any open Wi-Fi dialog before super, so
        // that the dialog's window does not outlive the activity.
        TaskQueueManager.getInstance(this).setWiFiFailureListener(null)
        TaskQueueManager.getInstance(this).setPushModeListener(null)
        viewModel.setAutoPushCallback(null)
        currentWiFiFailureDialog?.dismiss()
        super.onDestroy()
    }

    /**
     * 处理分享内容与链接（text/image/audio/video/file、xtpaper://share|push、http(s)）
     */
    fun handleIncomingIntent(intent: Intent, isNewIntent: Boolean) {
        val action = intent.action
        // Only SEND and VIEW are handled; a plain launcher intent returns here without any effect.
        if (action != Intent.ACTION_SEND && action != Intent.ACTION_VIEW) return
        Logger.d(activityTag, "处理传入Intent(isNewIntent=$isNewIntent): $intent")
        // With no selected reader, the intent is parked and the first bound device is picked
        // asynchronously; ShareManager is not called during this call.
        if (DeviceManager.getInstance(this).getSelectedDeviceId() == null) {
            pendingIntent = intent
            lifecycleScope.launch { selectFirstBoundDevice() }
            return
        }
        val uri = intent.data
        // A VIEW intent that carries data is treated as a link for handleUrlScheme; everything
        // else, including a VIEW with no data, goes to handleShareIntent.
        if (action == Intent.ACTION_VIEW && uri != null) {
            ShareManager.handleUrlScheme(this, uri)
        } else {
            ShareManager.handleShareIntent(this, intent)
        }
    }

    /**
     * 未选中阅读器时选中第一台已绑定阅读器，再继续处理暂存的Intent
     */
    private suspend fun selectFirstBoundDevice() {
        // A failed request and an empty device list both end up as null through getOrNull and
        // firstOrNull.
        val device = authManager.getBoundDevices(true).getOrNull()?.firstOrNull()
        if (device == null) {
            // With no bound device, the parked intent is dropped, so it is never handled later.
            pendingIntent = null
            showToast(getString(R.string.device_bind_no_device))
            return
        }
        // The selection is synced first; finishDeviceBinding then continues the parked intent, as
        // the pendingIntent comment describes.
        syncDeviceBindingSelection(device)
        finishDeviceBinding(device)
    }

    /**
     * 刷新已绑定设备（IO线程调用）：清除缓存，之后的列表从服务端重新获取
     */
    fun refreshBoundDevice(device: BoundDevice) {
        Logger.d(activityTag, "刷新已绑定设备: ${device.deviceId}")
        // The device argument is only logged; the whole bound-device cache is cleared, not just
        // this device's entry.
        authManager.clearBoundDevicesCache()
    }

    /**
     * A non-blank nickname wins and is trimmed; otherwise brand and displayName are joined by a
     * space, and trim drops that space when brand is empty, for example "" and "Y4" give "Y4".
     */
    fun getDeviceDisplayName(device: BoundDevice): String =
        device.nickname?.takeIf { it.isNotBlank() }?.trim() ?: "${device.brand} ${device.displayName}".trim()

    // Mark: --- 底部导航 ---

    private fun showTab(fragment: Fragment) {
        // A fragment commit after onSaveInstanceState throws IllegalStateException, so the tab
        // change is skipped instead.
        if (supportFragmentManager.isStateSaved) return
        // Pops every back-stack entry, so no page that was pushed over the previous tab stays
        // above the new one.
        supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        // commitNow is synchronous, so currentImportFragment() finds the new fragment as soon as
        // showTab returns; switchToWiFiMode depends on this before it calls startUrlImport.
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commitNow()
    }

    /**
     * Returns null whenever another tab is showing, which turns the start*Import forwards below
     * into no-ops.
     */
    private fun currentImportFragment(): ImportFragment? =
        supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? ImportFragment

    /**
     * 发现页：国内区域显示 Vision 订阅（其来源为内地服务），国际区域显示热点新闻（RSS）
     */
    suspend fun shouldShowVision(): Boolean = !RegionSelectionManager.isInternational(this)

    /**
     * Both discover variants go through showTab, so they too are skipped after state is saved and
     * clear the back stack.
     */
    fun showVisionFragment() = showTab(VisionFragment())

    fun showHotNewsFragment() = showTab(HotNewsFragment())

    fun updateBottomNavigationText() {
        lifecycleScope.launch {
            // The region lookup suspends, so the title is set a little later; if findItem returns
            // null, the menu is left unchanged.
            val title = if (shouldShowVision()) R.string.main_nav_vision else R.string.main_nav_hot_news
            bottomNavigation.menu.findItem(R.id.nav_discover)?.setTitle(title)
        }
    }

    /**
     * 设备变化后：当前在发现页时按新配置切换 Vision / 热点新闻
     */
    fun checkAndSwitchDiscoverFragmentIfNeeded() {
        val current = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        // Acts only while a discover page is showing; other tabs keep their current fragment.
        if (current is VisionFragment || current is HotNewsFragment) {
            lifecycleScope.launch { setupBottomNavigation() }
        }
    }

    /**
     * 回到首页（导入页）
     */
    fun showMainContent() = showImportFragment()

    // Mark: --- 全局任务进度 ---

    fun updateGlobalProgressUI(tasks: Map<String, GlobalProgressManager.TaskProgress>) {
        Logger.d(activityTag, "全局任务:\n" + tasks.values.joinToString("\n", transform = globalProgressTaskFormatter))
        // Only the task with the largest startTime is shown, so of tasks started at 1000 and 2500
        // the one from 2500 wins; an empty map hides the panel and changes nothing else.
        val task = tasks.values.maxByOrNull { it.startTime }
        globalProgressPanel.isVisible = task != null
        if (task == null) return
        tvGlobalTaskIcon.text = task.taskType.icon
        tvGlobalTaskTitle.text = task.title
        tvGlobalTaskSubtitle.text = task.taskType.getDisplayName(this)
        tvGlobalTaskStatus.text = task.status
        // Shown as a plain percent, so a progress of 42 becomes "42%".
        tvGlobalTaskProgress.text = "${task.progress}%"
        tvGlobalWiFiStatus.text = task.wifiStatus
        // The Wi-Fi line is hidden when the task has no Wi-Fi status text.
        tvGlobalWiFiStatus.isVisible = task.wifiStatus.isNotBlank()
    }

    fun updateQueueStatsUI(stats: GlobalProgressManager.TaskQueueStats) {
        // Shown as running/total, for example "1/3", and only when there is more than one task;
        // with 0 or 1 tasks the counter is hidden.
        tvGlobalTaskCount.text = "${stats.runningTasks}/${stats.totalTasks}"
        tvGlobalTaskCount.isVisible = stats.totalTasks > 1
    }

    // Mark: --- ShareManager.ShareCallback ---

    override val context: Context
        get() = this

    override fun showStatus(message: String) {
        Logger.d(activityTag, "状态: $message")
        showInlineStatus(message)
    }

    override fun showInlineStatus(message: String, showProgress: Boolean) {
        tvInlineStatus.text = message
        // A blank message hides the line instead of leaving an empty strip on screen.
        tvInlineStatus.isVisible = message.isNotBlank()
    }

    override fun showImportFragment() {
        // Switches tab only when the import page is not already current, so an existing
        // ImportFragment and its state are kept.
        if (currentImportFragment() == null) bottomNavigation.selectedItemId = R.id.nav_import
    }

    override fun showError(message: String) {
        Logger.e(activityTag, message)
        showToast(message)
    }

    override fun setUrl(url: String) {
        Logger.d(activityTag, "分享链接: $url")
        // The link is only stored here; switchToWiFiMode later consumes it and clears it.
        sharedUrl = url
    }

    /**
     * Sends later device requests to the reader's LAN address instead of the hotspot endpoint.
     */
    override fun setDeviceIP(ip: String) = DeviceEndpointProvider.useLanEndpoint(ip)

    override fun setConnectionMode(mode: Any) {
        // valueOf throws IllegalArgumentException unless mode.toString() exactly matches one of
        // the enum's names.
        connectionMode = ConnectionMode.valueOf(mode.toString())
    }

    override fun onDeviceIPObtained(ip: String) = Logger.d(activityTag, "设备IP: $ip")

    override fun switchToWiFiMode() {
        connectionMode = ConnectionMode.WIFI_DIRECT
        DeviceEndpointProvider.useHotspotEndpoint()
        // The link is cleared before the import starts, so it is imported once; the import tab is
        // committed synchronously before startUrlImport looks for it.
        sharedUrl?.let { url ->
            sharedUrl = null
            showImportFragment()
            startUrlImport(url)
        }
    }

    override fun submitUrl(url: String, ip: String) {
        // Unlike startDownload, this path turns auto push mode on before submitting the link with
        // the reader's IP.
        viewModel.enableAutoPushMode(true)
        viewModel.submitUrl(url, ip)
    }

    override fun startDownload(url: String) = viewModel.downloadOnly(url)

    override fun startImageImport(imageUri: Uri) {
        // Forwarded only when ImportFragment is the current fragment; otherwise nothing happens.
        currentImportFragment()?.startImageImport(imageUri)
    }

    override fun startAudioImport(audioUri: Uri) {
        currentImportFragment()?.startAudioImport(audioUri)
    }

    override fun startVideoImport(videoUri: Uri) {
        currentImportFragment()?.startVideoImport(videoUri)
    }

    override fun startFileImport(fileUri: Uri) {
        currentImportFragment()?.startFileImport(fileUri)
    }

    override fun startUrlImport(url: String) {
        currentImportFragment()?.startUrlImport(url)
    }

    /**
     * matches() requires the whole string to be an IPv4 address, so an address followed by a port,
     * or an IPv6 address, is rejected.
     */
    override fun isValidIP(ip: String): Boolean = Patterns.IP_ADDRESS.matcher(ip).matches()

    // Mark: --- MainViewModel.AutoPushCallback ---

    /**
     * 服务端转换并下载完成后，把文件推送到分享链接指定的设备
     */
    override fun onFileDownloadedForAutoPush(fileName: String, filePath: String) {
        Logger.d(activityTag, "自动推送($connectionMode): $fileName")
        val onStatus = PushFileStatusCallback(this)
        // The push runs on lifecycleScope and is cancelled if the activity is destroyed
        // mid-transfer.
        lifecycleScope.launch {
            val file = File(filePath)
            val savePath = DevicePathManager.getDeviceSavePath(fileName, UserSettingsManager.FileSource.MANUAL_PUSH)
            // runOnUiThread moves each progress update to the main thread, whichever thread
            // pushFile reports from.
            DeviceAPI.getInstance(this@MainActivity).pushFile(file, fileName, savePath, { progress ->
                runOnUiThread { onStatus(getString(R.string.main_viewmodel_status_push_progress, progress)) }
            }).onSuccess {
                showStatus("✅ 文件推送成功: $fileName")
                // The size is read after the push, and the timestamp is the time the push
                // finished, not the time of the download.
                recordPushStatistics(DownloadedFile(fileName, filePath, file.length(), System.currentTimeMillis()))
            }.onFailure { e ->
                showError(getString(R.string.main_push_exception, getSafeErrorMessage(e)))
            }
        }
    }

    // Mark: --- WiFiConnectionFailureListener / PushModeNotificationListener ---

    override fun onRequireHotspotConnection(taskId: String) {
        Logger.d(activityTag, "任务需要连接热点: $taskId")
        // A hotspot request reuses the failure dialog, with a retry count of 0.
        showWiFiFailureDialog(0)
    }

    override fun onWiFiConnectionFailed(retryCount: Int) = showWiFiFailureDialog(retryCount)

    private fun showWiFiFailureDialog(retryCount: Int) {
        // Allows at most one dialog: a second report while one is showing is ignored, as is any
        // report once the activity is finishing.
        if (currentWiFiFailureDialog?.isShowing == true || isFinishing) return
        // The returned dialog is kept so that onResume and onDestroy can find it and close it.
        currentWiFiFailureDialog = WiFiConnectionFailureDialog(this, retryCount).show()
    }

    override fun onNeedShowPushModeDialog() {
        // runOnUiThread builds the dialog on the main thread, whichever thread calls this
        // listener.
        runOnUiThread {
            PushModeDialog(this).show(onComplete = PushModeDialogDismissAction {
                Logger.d(activityTag, "推送模式弹窗已关闭")
            })
        }
    }
}
