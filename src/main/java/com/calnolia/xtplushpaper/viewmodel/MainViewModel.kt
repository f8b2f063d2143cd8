/*
 * Runs the main screen's download and push flows and exposes their progress as LiveData. Each of
 * the three start methods checks its input and the network, resets the shared retry counter,
 * raises isProcessing and canCancel, and launches one job kept in currentNetworkJob. submitUrl and
 * downloadOnly go through the server via performRequestWithRetry. downloadAndPush fetches the URL
 * itself and passes the file to pushFileToDevice. Every path that completes or fails ends in
 * finishRequest, and cancelCurrentOperation resets the same state after cancelling the job.
 * Pushing, statistics and the auto-push callback each run in their own viewModelScope coroutine,
 * so they outlive finishRequest and cancellation does not stop them.
 */
package com.calnolia.xtplushpaper.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.api.DeviceAPI
import com.calnolia.xtplushpaper.config.DeviceConfig
import com.calnolia.xtplushpaper.data.UrlRequest
import com.calnolia.xtplushpaper.download.DownloadResult
import com.calnolia.xtplushpaper.download.FileDownloader
import com.calnolia.xtplushpaper.manager.DownloadedFileManager
import com.calnolia.xtplushpaper.manager.UsageStatisticsManager
import com.calnolia.xtplushpaper.manager.UserSettingsManager
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.DevicePathManager
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.NetworkUtils
import com.calnolia.xtplushpaper.utils.WiFiConnectionAnimation
import com.calnolia.xtplushpaper.wifi.WiFiConnectionResult
import com.calnolia.xtplushpaper.wifi.WiFiManager
import java.io.File
import java.net.ConnectException
import java.net.SocketTimeoutException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * 主界面ViewModel
 * 负责管理URL提交、推送流程的UI状态
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val tag = "MainViewModel"

    private val fileDownloader = FileDownloader(application)
    private val deviceAPI = DeviceAPI.getInstance(application)
    private val fileManager = DownloadedFileManager(application)
    private val wifiManager = WiFiManager.getInstance(application)
    private val usageStatisticsManager = UsageStatisticsManager(application)
    /**
     * Posts rotating status text through the callback given to startAnimation while a hotspot
     * connection is attempted; pushFileToDevice stops it on both WiFi outcomes.
     */
    private val wifiAnimation = WiFiConnectionAnimation()

    // 自动推送回调接口
    interface AutoPushCallback {
        // Called at most once per successful server download, 500 ms after the file is recorded,
        // and only when auto-push mode is on and a callback is set; it receives the
        // server-supplied filename and the local path from the downloader.
        fun onFileDownloadedForAutoPush(fileName: String, filePath: String)
    }

    /**
     * Both this and isAutoPushMode must be set for the auto-push hook to fire; either one alone
     * does nothing.
     */
    private var autoPushCallback: AutoPushCallback? = null
    private var isAutoPushMode = false

    // UI状态
    private val _isProcessing = MutableLiveData<Boolean>()
    /**
     * Set true by each start method before its job launches and false by finishRequest or
     * cancelCurrentOperation; validation failures only post errorMessage and leave it unchanged.
     */
    val isProcessing: LiveData<Boolean> = _isProcessing

    private val _statusMessage = MutableLiveData<String>()
    /**
     * postValue keeps only the latest value until the main thread runs, so when several posts come
     * back to back, as in the start methods, observers may see only the last.
     */
    val statusMessage: LiveData<String> = _statusMessage

    private val _errorMessage = MutableLiveData<String>()
    /**
     * clearMessages posts an empty string here, so observers receive "" when the error is cleared.
     */
    val errorMessage: LiveData<String> = _errorMessage
    
    // 取消功能
    private val _canCancel = MutableLiveData<Boolean>()
    val canCancel: LiveData<Boolean> = _canCancel
    
    /**
     * Holds the job of the latest start call; starting again replaces the reference without
     * cancelling an earlier job.
     */
    private var currentNetworkJob: Job? = null
    
    // 重试机制
    private var currentRetry = 0
    /**
     * 99 retries means at most 100 attempts. With each attempt capped at 25 s, plus a back-off of
     * one second per retry before it, that is about 7450 s in the worst case.
     */
    private val maxRetries = 99


    init {
        Logger.d(tag, "ViewModel初始化完成")
    }

    /**
     * 设置自动推送回调
     */
    fun setAutoPushCallback(callback: AutoPushCallback?) {
        autoPushCallback = callback
        Logger.d(tag, "设置自动推送回调: ${callback != null}")
    }

    /**
     * 启用自动推送模式
     */
    fun enableAutoPushMode(enable: Boolean) {
        // Read only after a successful server download, so a change made before the download
        // completes applies to the request already running.
        isAutoPushMode = enable
        Logger.d(tag, "自动推送模式: ${if (enable) "启用" else "禁用"}")
    }

    /**
     * 提交URL并开始处理流程
     * @param url 文件下载链接
     * @param deviceIP e-paper设备IP地址
     */
    fun submitUrl(url: String, deviceIP: String) {
        // Each check posts an error and returns before any flag is raised, so a rejected call
        // leaves isProcessing and canCancel as they were.
        if (url.isBlank()) {
            _errorMessage.postValue(getApplication<Application>().getString(R.string.main_viewmodel_error_url_empty))
            return
        }

        // 验证设备IP是否已设置
        if (deviceIP.isBlank()) {
            _errorMessage.postValue(getApplication<Application>().getString(R.string.main_viewmodel_error_device_ip_empty))
            return
        }

        Logger.d(tag, "提交URL: $url, 设备IP: $deviceIP")

        // 检查网络连接
        if (!NetworkUtils.isNetworkAvailable(getApplication())) {
            _errorMessage.postValue(getApplication<Application>().getString(R.string.main_viewmodel_error_network_not_connected))
            return
        }

        // 重置重试计数器
        currentRetry = 0

        // 开始处理流程
        _isProcessing.postValue(true)
        _canCancel.postValue(true)
        _statusMessage.postValue("🔄 检查网络连接...")
        
        // 重新启动网络请求Job
        currentNetworkJob = viewModelScope.launch {
            _statusMessage.postValue("🔄 准备网络环境...")
            _statusMessage.postValue("✅ 网络环境就绪，开始下载...")
            
            // Runs inside the launched job, so cancelling currentNetworkJob reaches the API call,
            // the download and the back-off delays inside it.
            performRequestWithRetry(url, deviceIP, shouldPush = true)
        }
    }

    /**
     * 带重试机制的网络请求
     * @param url 文件下载链接
     * @param deviceIP e-paper设备IP地址（可为null，仅下载模式）
     * @param shouldPush 是否需要推送到设备
     */
    private suspend fun performRequestWithRetry(url: String, deviceIP: String? = null, shouldPush: Boolean = false) {
        // Retries work by recursion: a catch block increments currentRetry and calls this function
        // again, so the call depth grows by one per retry. Example: after two timeouts
        // currentRetry is 2, so the third call waits 2 s and then gets a fresh 25 s window.
        try {
            // 设置25秒超时
            val timeoutMillis = 25000L

            // The retry back-off runs before the 25 s budget starts, so every attempt has the
            // full timeout for the request and the download.
            if (currentRetry > 0) {
                // Back-off grows linearly: retry n waits n seconds, so retries 1, 2 and 3 wait 1
                // s, 2 s and 3 s, and retry 99 waits 99 s.
                _statusMessage.postValue("🔄 重试连接中... (${currentRetry}/${maxRetries})")
                // 重试前按重试次数递增延迟
                delay(currentRetry * 1000L)
            }
            
            // The 500 ms pause, the API call and the whole file download share this one 25 s
            // budget. A download that overruns it is cancelled, and the retry starts again from
            // the API call.
            withTimeout(timeoutMillis) {
                _statusMessage.postValue("🔄 正在连接服务器...")

                // 短暂延迟，让用户看到状态变化
                delay(500)

                _statusMessage.postValue("🔄 正在发送请求...")

                // 提交URL到服务器
                val request = UrlRequest(url, download = true)
                // A non-2xx response or a null body is final and not retried; only exceptions
                // reach the retry handling below.
                val response = NetworkManager.apiService.submitUrl(request)

                if (response.isSuccessful && response.body() != null) {
                    val urlResponse = response.body()!!
                    Logger.d(tag, "API响应成功: $urlResponse")

                    // A false success flag from the server is also final: it posts the generic
                    // server error and ends the request.
                    if (urlResponse.success) {
                        _statusMessage.postValue("🔄 正在下载文件...")

                        // 下载文件到本地
                        val downloadResult = fileDownloader.downloadFile(
                            url = urlResponse.download_url,
                            filename = urlResponse.filename
                        )

                        // An Error result is not retried; only an exception thrown by the
                        // downloader goes through the retry handling.
                        when (downloadResult) {
                            is DownloadResult.Success -> {
                                // 下载成功，更新状态并记录
                                _statusMessage.postValue("✅ 下载成功，准备网络环境...")
                                Logger.d(tag, "文件下载成功: ${downloadResult.filePath}")

                                // 记录下载的文件到管理器
                                fileManager.addDownloadedFile(urlResponse.filename, downloadResult.filePath)

                                // 更新状态
                                _statusMessage.postValue("📁 文件已保存，可在文件列表中查看并推送")
                                
                                // 自动推送模式：触发回调
                                if (isAutoPushMode && autoPushCallback != null) {
                                    Logger.d(tag, "自动推送模式已启用，触发自动推送回调")
                                    _statusMessage.postValue("🚀 文件下载完成，开始自动推送...")
                                    
                                    // 短暂延迟后触发自动推送回调
                                    viewModelScope.launch {
                                        // This coroutine is launched on viewModelScope, not as a
                                        // child of currentNetworkJob, so it survives finishRequest
                                        // and cancellation. The callback is read again with ?.
                                        // after the delay, so clearing it within these 500 ms
                                        // skips the call.
                                        delay(500)
                                        Logger.d(tag, "调用自动推送回调: fileName=${urlResponse.filename}, filePath=${downloadResult.filePath}")
                                        autoPushCallback?.onFileDownloadedForAutoPush(urlResponse.filename, downloadResult.filePath)
                                    }
                                }
                                
                                // Runs before the delayed callback fires, so isProcessing is
                                // already false when auto-push begins.
                                finishRequest()
                            }
                            is DownloadResult.Error -> {
                                val error = "${getApplication<Application>().getString(R.string.main_viewmodel_error_download_failed, downloadResult.message)}"
                                _errorMessage.postValue(error)
                                Logger.e(tag, "文件下载失败: ${downloadResult.message}")
                                finishRequest()
                            }
                        }
                    } else {
                        val error = getApplication<Application>().getString(R.string.main_viewmodel_error_server_failed)
                        _errorMessage.postValue(error)
                        Logger.e(tag, "服务器返回失败状态")
                        finishRequest()
                    }
                } else {
                    // response.code() is filled into the format string, for example 404.
                    val error = getApplication<Application>().getString(R.string.common_request_failed_http, response.code())
                    _errorMessage.postValue(error)
                    Logger.e(tag, error)
                    finishRequest()
                }
            }
        } catch (e: TimeoutCancellationException) {
            // 请求超时
            if (currentRetry < maxRetries) {
                // 直接重试
                currentRetry++
                Logger.w(tag, "请求超时，准备重试 ($currentRetry/$maxRetries)")
                // This catch must stay ahead of the CancellationException one, because
                // TimeoutCancellationException extends it; otherwise timeouts would be rethrown
                // instead of retried. The recursive call runs outside the finished withTimeout, so
                // it gets its own 25 s.
                performRequestWithRetry(url, deviceIP, shouldPush)
            } else {
                // Reached on the 100th timeout, when currentRetry equals maxRetries; the message
                // reports 99.
                val error = "${getApplication<Application>().getString(R.string.main_viewmodel_error_timeout_retry, maxRetries)}"
                _errorMessage.postValue(error)
                Logger.e(tag, "请求超时，重试次数已达上限")
                finishRequest()
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling currentNetworkJob ends the retry chain instead of
            // counting as a failure; finishRequest is skipped here because cancelCurrentOperation
            // resets the flags itself.
            throw e
        } catch (e: Exception) {
            // 其他异常
            if (currentRetry < maxRetries && (e is ConnectException || e is SocketTimeoutException)) {
                // 可重试的异常（连接失败、超时等）
                currentRetry++
                Logger.w(tag, "连接异常，准备重试 ($currentRetry/${maxRetries}): ${e.message}")
                // Only connection refusals and socket timeouts are retried, with the same
                // back-off. Any other exception, or one of these after the limit, is turned into
                // user text by NetworkManager.getErrorMessage.
                performRequestWithRetry(url, deviceIP, shouldPush)
            } else {
                // 不可重试的异常或已达重试上限
                val errorMessage = NetworkManager.getErrorMessage(e)
                _errorMessage.postValue(errorMessage)
                Logger.e(tag, "请求异常", e)
                finishRequest()
            }
        }
    }
    
    /**
     * 完成请求处理
     */
    private fun finishRequest() {
        // Shared end of every path that is not cancelled. It drops the reference to the job that
        // is still running and zeroes currentRetry for the next start.
        _isProcessing.postValue(false)
        _canCancel.postValue(false)
        currentNetworkJob = null
        currentRetry = 0
    }
    
    /**
     * 取消当前操作
     */
    fun cancelCurrentOperation() {
        // 取消网络请求
        currentNetworkJob?.cancel()
        // The cancelled job gets CancellationException at its next suspension point, and both
        // request functions rethrow it. currentRetry is left as it is because each start method
        // resets it.
        currentNetworkJob = null
        
        // 重置状态
        _isProcessing.postValue(false)
        _canCancel.postValue(false)
        _statusMessage.postValue(getApplication<Application>().getString(R.string.main_viewmodel_status_cancelled))
        
        Logger.d(tag, "用户取消了当前操作")
    }

    /**
     * 清除状态和错误消息
     */
    fun clearMessages() {
        // postValue lets this be called from any thread; the empty strings reach observers on the
        // main thread later.
        _statusMessage.postValue("")
        _errorMessage.postValue("")
    }
    
    /**
     * 推送文件到设备（支持目标网络检测和WiFi连接）
     */
    private fun pushFileToDevice(filePath: String, fileName: String, deviceIP: String) {
        // Called only from performDirectDownload after a successful download. It launches its own
        // coroutine and returns at once, and reports outcomes only through statusMessage and
        // errorMessage, never through isProcessing.
        Logger.d(tag, "准备推送文件: $fileName 到设备: $deviceIP")

        // 根据文件用途选择设备存储路径
        val deviceSavePath = DevicePathManager.getDeviceSavePath(
            fileName, UserSettingsManager.FileSource.MANUAL_PUSH
        )

        // The save path is computed once, before launching, from the file name and the MANUAL_PUSH
        // source, and both branches use it.
        viewModelScope.launch {
            try {
                // 检测是否在目标网络
                if (DeviceConfig.isInTargetNetwork(deviceIP)) {
                    // 启用WiFi连接动画
                    wifiAnimation.startAnimation(getApplication()) { status ->
                        _statusMessage.postValue(status)
                    }
                    
                    // When DeviceConfig.isInTargetNetwork accepts the IP, a hotspot connection
                    // must succeed before any push. The animation supplies status text until
                    // either WiFi result stops it.
                    Logger.d(tag, "E-paper直连模式，开始连接WiFi热点")

                    // 连接到WiFi热点
                    val connectionResult = wifiManager.connectToWiFiHotspotWithRetry()

                    when (connectionResult) {
                        is WiFiConnectionResult.Success -> {
                            Logger.d(tag, "WiFi连接成功，开始推送文件")

                            // 停止动画，显示推送状态
                            wifiAnimation.stopAnimation()
                            _statusMessage.postValue("📤 WiFi连接成功，正在推送文件...")

                            // 强制绑定到WiFi网络
                            wifiManager.forceBindToWiFiNetwork()
                            Logger.d(tag, "已强制绑定到WiFi网络")
                            
                            // 创建文件对象
                            val file = File(filePath)
                            
                            // 推送文件到设备
                            val pushResult = deviceAPI.pushFile(file, fileName, deviceSavePath, { progress ->
                                _statusMessage.postValue(
                                    getApplication<Application>().getString(R.string.main_viewmodel_status_push_progress, progress)
                                )
                            })
                            
                            // Statistics are recorded only on success and in a separate coroutine,
                            // so a failure there never reaches errorMessage.
                            if (pushResult.isSuccess) {
                                _statusMessage.postValue("✅ 文件推送成功: $fileName")
                                Logger.d(tag, "文件推送成功: $fileName")
                                
                                // 记录推送成功的文件统计
                                recordPushStatistics(filePath)
                            } else {
                                // Falls back to the localized unknown-error text when the Result
                                // carries no exception message.
                                val message = pushResult.exceptionOrNull()?.message ?: getApplication<Application>().getString(R.string.main_viewmodel_unknown_error)
                                val error = getApplication<Application>().getString(R.string.main_viewmodel_error_push_failed, message)
                                _errorMessage.postValue(error)
                                Logger.e(tag, "文件推送失败: $message")
                            }
                        }
                        is WiFiConnectionResult.Error -> {
                            Logger.e(tag, "WiFi连接失败: ${connectionResult.message}")
                            wifiAnimation.stopAnimation()
                            _errorMessage.postValue("WiFi连接失败: ${connectionResult.message}")
                        }
                    }
                } else {
                    // 网络扫描模式：直接推送文件
                    _statusMessage.postValue("📤 正在推送文件到设备...")
                    // Outside the target network, the file is pushed straight to the IP with no
                    // WiFi step.
                    Logger.d(tag, "网络扫描模式，开始推送文件到 http://$deviceIP")
                    
                    // 创建文件对象
                    val file = File(filePath)
                    
                    // 推送文件到设备
                    val pushResult = deviceAPI.pushFile(file, fileName, deviceSavePath, { progress ->
                        _statusMessage.postValue(getApplication<Application>().getString(R.string.main_viewmodel_status_push_progress, progress))
                    })
                    
                    if (pushResult.isSuccess) {
                        _statusMessage.postValue("✅ 文件推送成功: $fileName")
                        Logger.d(tag, "文件推送成功: $fileName")
                        
                        // 记录推送成功的文件统计
                        recordPushStatistics(filePath)
                    } else {
                        val message = pushResult.exceptionOrNull()?.message ?: "未知错误"
                        val error = "文件推送失败: $message"
                        _errorMessage.postValue(error)
                        Logger.e(tag, "文件推送失败: $message")
                    }
                }
            } catch (e: Exception) {
                // e.message can be null, so an empty string is substituted before formatting.
                val error = getApplication<Application>().getString(R.string.main_push_exception, e.message ?: "")
                _errorMessage.postValue(error)
                Logger.e(tag, "推送过程异常", e)
            }
        }
    }
    
    /**
     * 记录推送成功的文件统计
     */
    private fun recordPushStatistics(filePath: String) {
        // The size is read after the push, in this coroutine. A file deleted in the meantime is
        // skipped with a warning; otherwise File.length would record 0.
        viewModelScope.launch {
            try {
                val file = File(filePath)
                if (!file.exists()) {
                    Logger.w(tag, "文件不存在，无法记录统计: $filePath")
                    return@launch
                }
                
                val fileSize = file.length()
                usageStatisticsManager.recordFilePush(fileSize)
                
                // Integer division rounds down: a 1536-byte file logs as 1KB, and anything under
                // 1024 bytes logs as 0KB.
                Logger.d(tag, "记录推送统计: 文件=${file.name}, 大小=${fileSize / 1024}KB")
            } catch (e: Exception) {
                Logger.e(tag, "记录推送统计失败", e)
            }
        }
    }

    /**
     * 仅下载URL（不推送到设备）
     */
    fun downloadOnly(url: String) {
        // Works like submitUrl without the device IP check; the request runs with a null deviceIP
        // and shouldPush set to false.
        if (url.isBlank()) {
            _errorMessage.postValue(getApplication<Application>().getString(R.string.main_viewmodel_error_url_empty))
            return
        }
        
        // 检查网络连接
        if (!NetworkUtils.isNetworkAvailable(getApplication())) {
            _errorMessage.postValue("网络未连接，请检查网络设置")
            return
        }
        
        // 重置重试计数器
        currentRetry = 0

        Logger.d(tag, "仅下载URL: $url")

        // 开始处理流程
        _isProcessing.postValue(true)
        _canCancel.postValue(true)
        _statusMessage.postValue("🔄 检查网络连接...")
        
        // 启动网络请求Job
        currentNetworkJob = viewModelScope.launch {
            _statusMessage.postValue("🔄 准备网络环境...")
            _statusMessage.postValue("✅ 网络环境就绪，开始下载...")
            
            performRequestWithRetry(url, null, shouldPush = false)
        }
    }
    
    /**
     * 直接下载文件并推送到设备（不通过服务器）
     */
    fun downloadAndPush(url: String, deviceIP: String) {
        // Unlike submitUrl, this bypasses the server: the URL is fetched as given, and the
        // downloaded file is pushed to the device.
        if (url.isBlank()) {
            _errorMessage.postValue(getApplication<Application>().getString(R.string.main_viewmodel_error_url_empty))
            return
        }

        if (deviceIP.isBlank()) {
            _errorMessage.postValue(getApplication<Application>().getString(R.string.main_viewmodel_error_device_ip_empty))
            return
        }
        
        // 检查网络连接
        if (!NetworkUtils.isNetworkAvailable(getApplication())) {
            _errorMessage.postValue("网络未连接，请检查网络设置")
            return
        }
        
        // 重置重试计数器
        currentRetry = 0

        Logger.d(tag, "直接下载并推送URL: $url, 设备IP: $deviceIP")

        // 开始处理流程
        _isProcessing.postValue(true)
        _canCancel.postValue(true)
        _statusMessage.postValue("🔄 检查网络连接...")
        
        // 启动直接下载Job
        currentNetworkJob = viewModelScope.launch {
            _statusMessage.postValue("🔄 准备网络环境...")
            _statusMessage.postValue("✅ 网络环境就绪，开始下载...")
            
            // No retry or timeout wraps this path: one download attempt, then the push.
            performDirectDownload(url, deviceIP)
        }
    }
    
    /**
     * 执行直接下载（不通过服务器）
     */
    private suspend fun performDirectDownload(url: String, deviceIP: String) {
        try {
            Logger.d(tag, "开始直接下载文件: $url")
            
            // 从URL中提取文件名
            val fileName = url.substringAfterLast("/")
            if (fileName.isBlank()) {
                _errorMessage.postValue("无法从URL中提取文件名")
                finishRequest()
                return
            }
            
            _statusMessage.postValue("🔄 正在下载文件...")
            
            // 下载文件到本地
            val downloadResult = fileDownloader.downloadFile(
                url = url,
                filename = fileName
            )
            
            when (downloadResult) {
                is DownloadResult.Success -> {
                    _statusMessage.postValue("✅ 下载成功，准备网络环境...")
                    Logger.d(tag, "文件下载成功: ${downloadResult.filePath}")
                    
                    // 记录下载的文件到管理器
                    fileManager.addDownloadedFile(fileName, downloadResult.filePath)

                    // 直接推送到设备
                    _statusMessage.postValue("📤 下载成功，准备推送到设备...")
                    Logger.d(tag, "开始推送文件到设备: $deviceIP")
                    
                    // pushFileToDevice only launches the push, so finishRequest runs right away:
                    // isProcessing and canCancel drop while the push is still in progress, and
                    // cancelling no longer reaches it.
                    pushFileToDevice(downloadResult.filePath, fileName, deviceIP)
                    finishRequest()
                }
                
                is DownloadResult.Error -> {
                    val error = "下载失败: ${downloadResult.message}"
                    _errorMessage.postValue(error)
                    finishRequest()
                }
            }
            
        } catch (e: CancellationException) {
            // Rethrown so that a cancelled download stops without the generic handler below
            // posting an error.
            throw e
        } catch (e: Exception) {
            Logger.e(tag, "直接下载异常", e)
            val error = "下载异常: ${e.message}"
            _errorMessage.postValue(error)
            finishRequest()
        }
    }
}
