/*
 * A bound, sticky Android service that gives the app's screens one way to reach the e-paper device
 * over its WiFi network. onCreate fetches the WiFiManager, GlobalProgressManager and DeviceAPI
 * singletons, and creates a settings manager plus a DataSyncManager that is handed this service
 * and starts auto sync. Clients bind through LocalBinder and then call the suspend helpers, which
 * wrap a DeviceAPI call in getDeviceData or getDeviceDataForLocalDomain: make the network ready,
 * bind to it, wait 500 ms, then run the call on the IO dispatcher. The start-command actions and
 * the WiFi connect, disconnect and check methods only log warnings, since the connection work sits
 * in WiFiManager. onDestroy cleans up the sync manager and then cancels serviceScope.
 */
package com.calnolia.xtplushpaper.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.api.DeviceAPI
import com.calnolia.xtplushpaper.manager.DataSyncManager
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.manager.UserSettingsManager
import com.calnolia.xtplushpaper.model.DeviceSystemSettings
import com.calnolia.xtplushpaper.network.SmartNetworkSelector
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.wifi.WiFiManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

/**
 * 统一后台服务
 *
 * 通过WiFiManager确保设备网络就绪后访问设备数据
 */
class UnifiedBackgroundService : Service() {

    companion object {
        private const val TAG = "UnifiedBackgroundService"
        private const val WIFI_CHECK_INTERVAL = 10000L // 10秒
        private const val WIFI_RECONNECT_MAX_ATTEMPTS = 3
        private const val WIFI_RECONNECT_DELAY = 30000L // 30秒

        // Actions
        const val ACTION_CHECK_WIFI = "com.calnolia.xtplushpaper.ACTION_CHECK_WIFI"
        /**
         * onStartCommand matches these action strings, but each one leads to a method that only
         * logs a warning.
         */
        const val ACTION_CONNECT_WIFI = "com.calnolia.xtplushpaper.ACTION_CONNECT_WIFI"
        const val ACTION_DISCONNECT_WIFI = "com.calnolia.xtplushpaper.ACTION_DISCONNECT_WIFI"
    }

    // 服务Binder
    private val binder = LocalBinder()
    /**
     * SupervisorJob keeps a failing child coroutine from cancelling its siblings; onDestroy
     * cancels the whole scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    // LiveData
    private val _wifiState = MutableLiveData<WiFiState>()
    /**
     * This is a read-only view of _wifiState. onCreate posts Disconnected with postValue, which
     * delivers the value on the main thread after onCreate returns.
     */
    val wifiState: LiveData<WiFiState> = _wifiState

    // 管理器
    internal lateinit var wifiManager: WiFiManager
    internal lateinit var progressManager: GlobalProgressManager

    // WiFi监控
    private var isConnecting = false
    private var reconnectAttempts = 0
    private var isReconnecting = false
    private var wifiMonitorJob: Job? = null

    // 设备API单例
    internal lateinit var deviceAPI: DeviceAPI

    // WiFi绑定互斥锁
    private val bindingLock = Mutex()

    // 连接操作互斥锁
    private val connectionLock = Mutex()

    // 设备网络绑定状态
    private var isNetworkBound = false

    // 设置和同步管理器
    private lateinit var settingsManager: UserSettingsManager
    /**
     * The field is nullable so onDestroy can drop the reference after cleanup, and the safe calls
     * then skip it.
     */
    private var dataSyncManager: DataSyncManager? = null  // ✅ 同步管理器

    private var hasShownPushModeDialogInSession = false
    private var hasShownPushModeDialog = false
    /**
     * Assigned through setPushModeListener; passing null removes the listener.
     */
    internal var pushModeListener: PushModeNotificationListener? = null

    /**
     * Local Binder类
     */
    inner class LocalBinder : Binder() {
        /**
         * Returns the service object itself, so clients bound in the same process call its methods
         * directly.
         */
        fun getService(): UnifiedBackgroundService = this@UnifiedBackgroundService
    }

    /**
     * 设置推送模式监听器
     */
    fun setPushModeListener(listener: PushModeNotificationListener?) {
        this.pushModeListener = listener
        Logger.d(TAG, "📱 推送模式监听器已${if (listener != null) "注册" else "移除"}")
    }

    override fun onCreate() {
        super.onCreate()
        Logger.d(TAG, "统一后台服务创建")

        // 初始化管理器
        wifiManager = WiFiManager.getInstance(applicationContext)
        progressManager = GlobalProgressManager.getInstance(applicationContext)
        // Unlike the getInstance singletons above, a new UserSettingsManager is created each time
        // the service is created.
        settingsManager = UserSettingsManager(applicationContext)

        // ✅ 初始化设备API（单例）
        deviceAPI = DeviceAPI.getInstance(applicationContext)

        // ✅ 初始化并启动数据同步管理器
        dataSyncManager = DataSyncManager(applicationContext, this)
        // The DataSyncManager is built only after wifiManager and deviceAPI are assigned. It
        // receives this service, and reading a lateinit field before it is assigned would throw.
        dataSyncManager?.startAutoSync()
        Logger.d(TAG, "✅ 数据同步管理器已启动")

        // ✅ 不再启动全局WiFi监控，改为按需连接
        Logger.d(TAG, "⏸️ WiFi监控已禁用，只在有任务时才连接")

        // 初始化WiFi状态
        _wifiState.postValue(WiFiState.Disconnected(getString(R.string.service_wifi_state_disconnected)))
    }

    override fun onBind(intent: Intent?): IBinder {
        Logger.d(TAG, "服务被绑定")
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.d(TAG, "服务启动命令")

        // When the system restarts a sticky service it passes a null intent; the action is then
        // null and no branch runs.
        when (intent?.action) {
            ACTION_CHECK_WIFI -> {
                checkWiFiStatus()
            }
            ACTION_CONNECT_WIFI -> {
                connectWiFi()
            }
            ACTION_DISCONNECT_WIFI -> {
                disconnectWiFi()
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, which gives the
        // null-intent case above.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger.d(TAG, "统一后台服务销毁")

        // ✅ 清理数据同步管理器
        dataSyncManager?.cleanup()
        dataSyncManager = null
        Logger.d(TAG, "✅ 数据同步管理器已停止")

        stopWiFiMonitoring()
        // A cancelled scope cannot launch again, which is acceptable because this service instance
        // is ending.
        serviceScope.cancel()
    }

    /**
     * @deprecated WiFi管理统一在WiFiManager，此方法已废弃
     */
    @Deprecated(
        message = "WiFi管理统一在WiFiManager，此方法已废弃",
        level = DeprecationLevel.WARNING
    )
    /**
     * This method and the four WiFi methods below do nothing except log, so the calls in
     * onStartCommand and onDestroy have no further effect.
     */
    private fun startWiFiMonitoring() {
        Logger.w(TAG, "⚠️ startWiFiMonitoring已废弃，WiFi管理应在WiFiManager中")
    }

    /**
     * @deprecated WiFi管理统一在WiFiManager，此方法已废弃
     */
    @Deprecated(
        message = "WiFi管理统一在WiFiManager，此方法已废弃",
        level = DeprecationLevel.WARNING
    )
    private fun stopWiFiMonitoring() {
        Logger.w(TAG, "⚠️ stopWiFiMonitoring已废弃")
    }

    /**
     * @deprecated WiFi管理统一在WiFiManager，此方法已废弃
     */
    @Deprecated(
        message = "WiFi管理统一在WiFiManager，此方法已废弃",
        level = DeprecationLevel.WARNING
    )
    private fun checkWiFiStatus() {
        Logger.w(TAG, "⚠️ checkWiFiStatus已废弃，WiFi状态检查应通过WiFiManager")
    }

    /**
     * @deprecated WiFi管理统一在WiFiManager，请使用WiFiManager.connectToWiFiHotspotWithRetry()
     */
    @Deprecated(
        message = "WiFi管理统一在WiFiManager，请使用WiFiManager.connectToWiFiHotspotWithRetry()",
        level = DeprecationLevel.WARNING
    )
    fun connectWiFi() {
        Logger.w(TAG, "⚠️ connectWiFi已废弃，请使用WiFiManager.connectToWiFiHotspotWithRetry()")
    }

    /**
     * @deprecated WiFi管理统一在WiFiManager，请使用WiFiManager.disconnectWiFi()
     */
    @Deprecated(
        message = "WiFi管理统一在WiFiManager，请使用WiFiManager.disconnectWiFi()",
        level = DeprecationLevel.WARNING
    )
    fun disconnectWiFi() {
        Logger.w(TAG, "⚠️ disconnectWiFi已废弃，请使用WiFiManager.disconnectWiFi()")
    }

    /**
     * ✅ 检查是否连接到电子阅读器WiFi
     */
    fun isConnectedToEPaperWiFi(): Boolean {
        // Any exception from the network check is logged and reported as false, meaning not on the
        // device hotspot; isWiFiConnected has the same body.
        return try {
            SmartNetworkSelector.isCurrentNetworkDeviceHotspot(this)
        } catch (e: Exception) {
            Logger.e(TAG, "检查WiFi连接状态异常", e)
            false
        }
    }

    /**
     * @deprecated WiFi管理统一在WiFiManager，请使用WiFiManager.connectToWiFiHotspotWithRetry()
     */
    @Deprecated(
        message = "WiFi管理统一在WiFiManager，请使用WiFiManager.connectToWiFiHotspotWithRetry()",
        level = DeprecationLevel.WARNING
    )
    /**
     * Although marked deprecated, this is step 1 of getDeviceData. It runs
     * WiFiManager.ensureDeviceNetworkReady on the IO dispatcher and returns that Boolean
     * unchanged.
     */
    suspend fun ensureWiFiConnection(): Boolean = withContext(Dispatchers.IO) {
        Logger.w(TAG, "⚠️ ensureWiFiConnection已废弃，直接调用WiFiManager.connectToWiFiHotspotWithRetry()")

        // ✅ 委托给WiFiManager的统一连接管理
        val result = wifiManager.ensureDeviceNetworkReady()
        Logger.d(TAG, "确保设备网络结果: $result")
        return@withContext result
    }

    /**
     * ✅ 检查WiFi是否已连接
     */
    fun isWiFiConnected(): Boolean {
        return try {
            SmartNetworkSelector.isCurrentNetworkDeviceHotspot(this)
        } catch (e: Exception) {
            Logger.e(TAG, "检查WiFi连接异常", e)
            false
        }
    }

    /**
     * ✅ 推送文件到设备
     */
    suspend fun pushFileToDevice(
        filePath: String,
        fileName: String,
        fileSource: UserSettingsManager.FileSource,
        taskId: String? = null,
        onProgress: ((Int) -> Unit)? = null
    ): Boolean = withContext(Dispatchers.IO) {
        // File.exists() is also true for a directory, so this check only turns away paths that are
        // absent.
        val file = File(filePath)

        if (!file.exists()) {
            Logger.e(TAG, "文件不存在: $filePath")
            return@withContext false
        }

        Logger.d(TAG, "推送文件到设备: $fileName (来源: $filePath)")
        // The arguments are passed in a different order from this method's parameters: name,
        // source, task id, path, then progress. The returned Boolean becomes this method's result.
        pushFileToDeviceBlock(fileName, fileSource, taskId, filePath, onProgress)
    }

    /**
     * ✅ 统一的设备数据获取方法
     * 自动处理WiFi连接和网络绑定
     * 
     * @param apiCall 要执行的API调用函数
     * @return API返回结果，失败返回null
     */
    suspend fun <T> getDeviceData(apiCall: suspend () -> T?): T? = withContext(Dispatchers.IO) {
        // A null result covers three cases the caller cannot tell apart: the network was not
        // ready, an exception was thrown, or apiCall itself returned null.
        try {
            Logger.d(TAG, "========== 统一设备数据获取流程 ==========")
            
            // 步骤1: 确保WiFi连接
            Logger.d(TAG, "步骤1: 确保WiFi连接")
            if (!ensureWiFiConnection()) {
                Logger.e(TAG, "❌ WiFi连接失败")
                return@withContext null
            }
            Logger.d(TAG, "✅ WiFi连接已确保")
            
            // 步骤2: 强制绑定到设备WiFi网络
            Logger.d(TAG, "步骤2: 强制绑定到E-Paper WiFi网络")
            // The bind runs on every request after readiness is confirmed, so each call is
            // preceded by a new bind rather than relying on an earlier one.
            wifiManager.forceBindToWiFiNetwork()
            Logger.d(TAG, "✅ 已强制绑定到E-Paper WiFi网络")
            
            // 步骤3: 等待网络稳定（500ms）
            Logger.d(TAG, "步骤3: 等待WiFi连接稳定（500ms）...")
            // This fixed pause means every wrapped request takes at least 500 ms. delay suspends
            // the coroutine without blocking the thread and can be cancelled.
            delay(500)
            Logger.d(TAG, "✅ WiFi连接已稳定")
            
            // 步骤4: 执行API调用
            Logger.d(TAG, "步骤4: 执行API调用")
            // apiCall runs inside withContext(Dispatchers.IO), so blocking network work in the
            // lambda stays off the main thread.
            val result = apiCall()
            
            if (result == null) {
                Logger.e(TAG, "❌ API调用失败：返回null")
                Logger.d(TAG, "==========================================")
                return@withContext null
            }
            
            Logger.d(TAG, "✅ API调用成功")
            Logger.d(TAG, "==========================================")
            result
        } catch (e: Exception) {
            Logger.e(TAG, "❌ 获取设备数据异常", e)
            Logger.d(TAG, "==========================================")
            null
        }
    }

    /**
     * 本地域名文件接口统一入口：
     * - 使用强制嗅探发现并绑定设备网络
     */
    private suspend fun <T> getDeviceDataForLocalDomain(apiCall: suspend () -> T?): T? = withContext(Dispatchers.IO) {
        try {
            Logger.d(TAG, "========== 设备数据获取（本地域名/强制嗅探） ==========")

            // This is the only difference from getDeviceData: readiness comes from
            // ensureDeviceNetworkReadyForFileManager instead of ensureWiFiConnection. The bind,
            // the 500 ms wait and the null handling are the same.
            val ready = wifiManager.ensureDeviceNetworkReadyForFileManager()
            if (!ready) {
                Logger.e(TAG, "❌ 本地域名嗅探未发现设备")
                return@withContext null
            }
            Logger.d(TAG, "步骤2: 强制绑定到E-Paper WiFi网络")
            wifiManager.forceBindToWiFiNetwork()
            delay(500)

            val result = apiCall()
            if (result == null) {
                Logger.e(TAG, "❌ API调用失败：返回null")
                return@withContext null
            }

            Logger.d(TAG, "✅ 本地域名请求成功")
            result
        } catch (e: Exception) {
            Logger.e(TAG, "❌ 获取设备数据异常", e)
            null
        }
    }

    // ========== 便捷方法（基于getDeviceData/getDeviceDataForLocalDomain） ==========
    
    /**
     * 获取书签列表
     */
    suspend fun getBookmarks() = getDeviceData {
        // Each helper below only picks the wrapper. Bookmarks, progress and system calls use
        // getDeviceData, while file operations use the local-domain path.
        deviceAPI.getBookmarks()
    }
    
    /**
     * 获取文件列表（使用本地域名强制嗅探）
     */
    suspend fun getFileList(path: String = "/") = getDeviceDataForLocalDomain {
        deviceAPI.listFiles(path)
    }
    
    /**
     * 获取阅读进度
     */
    suspend fun getReadingProgress() = getDeviceData {
        deviceAPI.getReadingProgress()
    }
    
    /**
     * 获取系统信息
     */
    suspend fun getSystemInfo() = getDeviceData {
        // getOrNull turns a failed Result into null, which getDeviceData then logs as an API
        // failure and returns as null.
        deviceAPI.getSystemInfo().getOrNull()
    }
    
    /**
     * 获取系统设置
     */
    suspend fun getSystemSettings() = getDeviceData {
        deviceAPI.getSystemSettings().getOrNull()
    }
    
    /**
     * 保存系统设置
     */
    suspend fun saveSystemSettings(settings: DeviceSystemSettings) = getDeviceData {
        // isSuccess is never null, so a null here can only come from the network or an exception,
        // and the elvis turns it into false. For example, network not ready gives null, then
        // false; a failed save gives false directly.
        deviceAPI.saveSystemSettings(settings).isSuccess
    } ?: false
    
    /**
     * 删除设备文件（本地域名/强制嗅探）
     */
    suspend fun deleteDeviceFile(path: String) = getDeviceDataForLocalDomain {
        deviceAPI.deleteFile(path)
    }
    
    /**
     * 删除设备目录（本地域名/强制嗅探）
     */
    suspend fun deleteDeviceDirectory(path: String) = getDeviceDataForLocalDomain {
        deviceAPI.deleteDirectory(path)
    }
    
    /**
     * 下载设备文件（本地域名/强制嗅探）
     */
    suspend fun downloadDeviceFile(
        filePath: String,
        onProgress: ((Long, Long) -> Unit)? = null
    ) = getDeviceDataForLocalDomain {
        // onProgress is passed to DeviceAPI.downloadFile unchanged; this wrapper does not call it.
        deviceAPI.downloadFile(filePath, onProgress)
    }
    
    /**
     * 重命名设备文件（本地域名/强制嗅探）
     */
    suspend fun renameDeviceFile(
        oldPath: String,
        newPath: String
    ) = getDeviceDataForLocalDomain {
        deviceAPI.renameFile(oldPath, newPath)
    }
    
    /**
     * 移动设备文件（本地域名/强制嗅探）
     */
    suspend fun moveDeviceFile(
        sourcePath: String,
        targetPath: String
    ) = getDeviceDataForLocalDomain {
        deviceAPI.moveFile(sourcePath, targetPath)
    }
    
    /**
     * 复制设备文件（本地域名/强制嗅探）
     */
    suspend fun copyDeviceFile(
        sourcePath: String,
        targetPath: String
    ) = getDeviceDataForLocalDomain {
        deviceAPI.copyFile(sourcePath, targetPath)
    }
    
    /**
     * 创建设备目录（本地域名/强制嗅探）
     */
    suspend fun createDeviceDirectory(path: String) = getDeviceDataForLocalDomain {
        deviceAPI.createDirectory(path)
    }

    /**
     * @deprecated 不应在Service中显示Dialog，应在UI层显示
     */
    @Deprecated(
        message = "不应在Service中显示Dialog，应在UI层显示",
        level = DeprecationLevel.WARNING
    )
    /**
     * This method only logs two warnings and is never called in the code shown.
     */
    private suspend fun showPushModeDialogIfNeeded() {
        Logger.w(TAG, "⚠️ showPushModeDialogIfNeeded已废弃，不应在Service中显示弹窗")
        Logger.w(TAG, "💡 请在UI层（Fragment）中显示PushModeDialog")
    }

}
