/*
 * Abstract fragment base that gets the shared UnifiedBackgroundService from ServiceManager. It
 * takes the service at once in onViewCreated if it is ready, or later through a
 * ServiceReadyListener callback; then it registers its push-mode listener on the service and
 * forwards wifiState updates to onWiFiStateChanged. onDestroyView undoes this: it clears the
 * push-mode listener only if it is still this fragment's, removes any pending ready listener and
 * drops the service reference. executeWithService runs a suspend action against the service,
 * waiting up to a timeout if it is not connected yet. checkNetworkBeforeTask decides whether a
 * task may start while the phone is attached to the push network.
 */
package com.calnolia.xtplushpaper.base

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.dialog.PushModeDialog
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.manager.ServiceManager
import com.calnolia.xtplushpaper.manager.ServiceReadyListener
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.service.PushModeNotificationListener
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.service.WiFiState
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.wifi.WiFiManager
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Service连接基类
 * 
 * 提供Service连接、WiFi管理、推送模式监听等核心能力
 */
abstract class BaseServiceFragment : BaseFragment() {

    // ==================== Service管理 ====================

    /**
     * 统一后台服务实例
     */
    var backgroundService: UnifiedBackgroundService? = null
        /**
         * Subclasses can read the service but only this class assigns it: onViewCreated, the ready
         * callback and executeWithService set it, and onDestroyView clears it.
         */
        private set

    /**
     * Kept so onDestroyView can remove the exact instance registered with ServiceManager; it stays
     * null when the service was already available.
     */
    private var serviceReadyListener: ServiceReadyListener? = null

    // ==================== 生命周期方法 ====================

    /**
     * 获取Service；未就绪时注册监听器等待连接
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 统一处理Service连接
        backgroundService = ServiceManager.service
        if (backgroundService != null) {
            // Service已就绪，立即使用
            Logger.d(fragmentTag, "✅ 服务已就绪，立即使用")
            Logger.d(fragmentTag, "服务状态: ${ServiceManager.getServiceStatus()}")
            // onServiceConnected runs before the observer is attached, so subclass setup is
            // finished before any WiFi state reaches onWiFiStateChanged.
            onServiceConnected(backgroundService!!)
            // Observing with viewLifecycleOwner ties the observer to the view, so it is dropped
            // when the view is destroyed; the inner view and isAdded check filters callbacks that
            // arrive during teardown.
            backgroundService!!.wifiState.observe(viewLifecycleOwner) { state ->
                if (this@BaseServiceFragment.view != null && isAdded) {
                    onWiFiStateChanged(state)
                }
            }
        } else {
            // Service未就绪，注册监听器
            Logger.d(fragmentTag, "⏳ 服务未就绪，等待连接...")
            Logger.d(fragmentTag, "服务状态: ${ServiceManager.getServiceStatus()}")
            
            serviceReadyListener = object : ServiceReadyListener {
                override fun onServiceReady(service: UnifiedBackgroundService) {
                    // The ready callback can arrive long after onViewCreated, so the fragment's
                    // attachment is checked again before the service is adopted.
                    if (isAdded && !isDetached && !isRemoving) {
                        backgroundService = service
                        Logger.d(fragmentTag, "✅ 服务连接成功（延迟回调）")
                        onServiceConnected(service)
                        service.wifiState.observe(viewLifecycleOwner) { state ->
                            if (this@BaseServiceFragment.view != null && isAdded) {
                                onWiFiStateChanged(state)
                            }
                        }
                    } else {
                        Logger.w(fragmentTag, "Fragment已销毁，跳过服务连接处理")
                    }
                }
                
                override fun onServiceTimeout() {
                    if (isAdded && !isDetached && !isRemoving) {
                        Logger.e(fragmentTag, "❌ 服务绑定超时")
                        // 显示友好提示给用户
                        if (isAdded) {
                            getStringSafe(R.string.base_service_timeout)?.let {
                                showToast(it)
                            }
                        }
                        // Subclass timeout handling runs after the base class has already shown
                        // the timeout toast.
                        onServiceBindingTimeout()
                    }
                }
            }
            // Removed again in onDestroyView so ServiceManager does not keep calling back into a
            // dead view.
            ServiceManager.addServiceReadyListener(serviceReadyListener!!)
        }
    }
    
    override fun onDestroyView() {
        super.onDestroyView()

        // 移除推送模式监听
        backgroundService?.let {
            // The service holds a single listener shared by all fragments, so the identity check
            // keeps this fragment from clearing a listener that another fragment registered after
            // it.
            if (it.pushModeListener === pushModeListener) {
                it.pushModeListener = null
            }
        }
        Logger.d(fragmentTag, "📱 已移除推送模式监听器")

        // 移除监听器
        serviceReadyListener?.let {
            ServiceManager.removeServiceReadyListener(it)
            serviceReadyListener = null
        }
        
        // 清理Service引用
        backgroundService = null
    }
    
    // ==================== 子类可重写的回调 ====================
    
    /**
     * Service连接成功回调
     * 子类可重写此方法进行初始化
     */
    protected open fun onServiceConnected(service: UnifiedBackgroundService) {
        // An override must call super, or the push-mode listener is never set on the service; the
        // fragment connected most recently owns the service's single listener slot.
        Logger.d(fragmentTag, "后台服务已连接")

        // 注册推送模式监听器，用于在非首页也能显示推送模式提示
        service.pushModeListener = pushModeListener
        Logger.d(fragmentTag, "📱 已注册推送模式监听器")
    }

    /**
     * Service断开连接回调
     * 子类可重写此方法清理资源
     */
    protected open fun onServiceDisconnected() {
        Logger.d(fragmentTag, "后台服务已断开")
    }

    /**
     * WiFi状态变化回调
     * 子类可重写此方法响应WiFi状态变化
     */
    protected open fun onWiFiStateChanged(state: WiFiState) {
        // The base implementation only logs each state and changes nothing, so overriding without
        // calling super loses only these logs.
        when (state) {
            is WiFiState.Connected -> Logger.d(fragmentTag, "WiFi已连接")
            is WiFiState.Connecting -> Logger.d(fragmentTag, "WiFi连接中...")
            is WiFiState.Disconnected -> Logger.w(fragmentTag, "WiFi已断开: ${state.reason}")
            is WiFiState.Error -> Logger.e(fragmentTag, "WiFi错误: ${state.message}")
        }
    }

    /**
     * 服务绑定超时回调
     * 子类可重写此方法处理超时
     */
    protected open fun onServiceBindingTimeout() {
        Logger.e(fragmentTag, "服务绑定超时，功能可能不可用")
    }
    
    // ==================== Service和WiFi管理工具方法 ====================
    
    /**
     * 执行需要Service操作的通用方法
     *
     * @param timeoutMs 等待超时时间（毫秒），默认8秒
     * @param action 需要Service可用后执行的操作
     * @return 操作结果，成功返回true
     */
    suspend fun executeWithService(
        timeoutMs: Long = 8000L,
        action: suspend (UnifiedBackgroundService) -> Boolean
    ): Boolean {
        // The whole body, including action, runs on Dispatchers.IO, so action must switch to Main
        // itself for UI work, as the toast branches below do.
        return withContext(Dispatchers.IO) {
            try {
                // 尝试获取现有Service
                backgroundService?.let {
                    Logger.d(fragmentTag, "✅ Service已就绪，直接执行操作")
                    // Fast path: with a cached service the action's result is returned directly,
                    // and any exception it throws falls to the catch below and yields false.
                    return@withContext action(it)
                }

                // Service未就绪，等待连接
                Logger.d(fragmentTag, "⏳ Service未就绪，等待连接（超时${timeoutMs}ms）...")
                // Suspends until the first of three resumers fires: the ready callback,
                // ServiceManager's own timeout, or the local delay timer. Each checks
                // cont.isActive, so only the first one resumes the continuation.
                val service = suspendCancellableCoroutine<UnifiedBackgroundService?> { cont ->
                    val startTime = System.currentTimeMillis()

                    // 创建临时监听器
                    val listener = object : ServiceReadyListener {
                        override fun onServiceReady(service: UnifiedBackgroundService) {
                            val elapsed = System.currentTimeMillis() - startTime
                            Logger.d(fragmentTag, "✅ Service就绪（等待${elapsed}ms）")
                            if (cont.isActive) {
                                cont.resume(service)
                            }
                        }

                        override fun onServiceTimeout() {
                            Logger.e(fragmentTag, "❌ Service等待超时（${timeoutMs}ms）")
                            if (cont.isActive) {
                                // ServiceManager's timeout can end the wait with null before
                                // timeoutMs has passed.
                                cont.resume(null)
                            }
                        }
                    }

                    // 注册临时监听器
                    ServiceManager.addServiceReadyListener(listener)

                    // 设置超时处理
                    lifecycleScope.launch {
                        // The timer runs in lifecycleScope, apart from the waiting coroutine. With
                        // the default 8000, if nothing resumes within 8 s the listener is removed,
                        // the wait ends with null, and the call returns false after the not-ready
                        // toast.
                        delay(timeoutMs)
                        // 如果continuation仍然活跃，说明超时了
                        if (cont.isActive) {
                            Logger.w(fragmentTag, "⏱️ Service等待超时")
                            ServiceManager.removeServiceReadyListener(listener)
                            cont.resume(null)
                        }
                    }

                    // If the caller's coroutine is cancelled while waiting, the listener is
                    // removed so ServiceManager does not keep a reference to it.
                    cont.invokeOnCancellation {
                        ServiceManager.removeServiceReadyListener(listener)
                    }
                }

                if (service != null) {
                    // 更新引用
                    backgroundService = service
                    Logger.d(fragmentTag, "✅ Service已获取，执行操作")
                    action(service)
                } else {
                    Logger.e(fragmentTag, "❌ 无法获取Service，操作失败")
                    // Toasts need the main thread; isAdded is checked there because the fragment
                    // may have been detached during the wait.
                    withContext(Dispatchers.Main) {
                        if (isAdded) {
                            getStringSafe(R.string.base_service_not_ready)?.let {
                                showToast(it)
                            }
                        }
                    }
                    false
                }
            } catch (e: Exception) {
                Logger.e(fragmentTag, "executeWithService异常", e)
                withContext(Dispatchers.Main) {
                    if (isAdded) {
                        // An exception without a message is formatted into the string as an empty
                        // text.
                        getStringSafe(R.string.base_service_operation_failed, e.message ?: "")?.let {
                            showToast(it)
                        }
                    }
                }
                false
            }
        }
    }
    
    /**
     * 确保WiFi连接
     * @return 连接是否成功
     */
    protected suspend fun ensureWiFiConnection(): Boolean {
        // Unlike executeWithService this never waits: with no cached service it returns false at
        // once.
        val service = backgroundService
        if (service == null) {
            Logger.e(fragmentTag, "后台服务未连接")
            return false
        }
        return service.ensureWiFiConnection()
    }
    
    /**
     * 推送模式监听器
     * 当Service显示推送模式提示时，主动通知Fragment显示弹窗
     */
    private val pushModeListener = object : PushModeNotificationListener {
        override fun onNeedShowPushModeDialog() {
            Logger.d(fragmentTag, "📱 收到Service通知：需要显示推送模式弹窗")
            // 在Fragment中显示推送模式弹窗
            showPushModeDialogFromService()
        }
    }

    /**
     * 从Service通知显示推送模式弹窗
     * 仅在Fragment安全且context可用时显示
     */
    private fun showPushModeDialogFromService() {
        // The service can call this at any time, including after the fragment is detached, so the
        // dialog is shown only while the fragment is attached and has a context.
        if (!(isAdded && !isDetached && !isRemoving) || context == null) {
            Logger.w(fragmentTag, "⚠️ Fragment不安全或context为空，跳过显示推送模式弹窗")
            return
        }

        try {
            Logger.d(fragmentTag, "📱 显示推送模式提示弹窗（Service通知）")
            // 使用 PushModeDialog 显示提示
            val dialog = PushModeDialog(requireContext())
            // The first lambda handles the "remembered" choice and the second the "ignore" choice;
            // both only log.
            dialog.show(
                {
                    Logger.d(fragmentTag, "✅ 用户点击'已记住'")
                },
                {
                    Logger.d(fragmentTag, "✅ 用户点击'忽略'")
                }
            )
        } catch (e: Exception) {
            // A failure to build or show the dialog is logged and not passed back to the service
            // that called the listener.
            Logger.e(fragmentTag, "❌ 显示推送模式弹窗异常", e)
        }
    }
    
    /**
     * 连接WiFi
     */
    protected fun connectWiFi() {
        // Does nothing while no service is cached; the same holds for disconnectWiFi.
        backgroundService?.connectWiFi()
    }
    
    /**
     * 断开WiFi
     */
    protected fun disconnectWiFi() {
        backgroundService?.disconnectWiFi()
    }
    
    /**
     * 获取当前WiFi状态
     */
    protected fun getWiFiState(): WiFiState? {
        // Returns null both when no service is cached and when wifiState holds no value yet.
        return backgroundService?.wifiState?.value
    }

    /**
     * 检查网络状态，判断是否拒绝任务
     * 如果用户只连接了AP热点且无移动网络，拒绝需要移动网络的任务
     *
     * @param taskType 任务类型
     * @param metadata 任务元数据，用于判断文件类型和是否需要移动网络
     * @return true表示允许执行，false表示拒绝执行
     */
    fun checkNetworkBeforeTask(taskType: GlobalProgressManager.TaskType, metadata: Map<String, Any?> = emptyMap()): Boolean {
        val context = context?.applicationContext
        if (context == null) {
            // A missing context lets the task go ahead rather than blocking it.
            Logger.w(fragmentTag, "context为空，无法获取WiFiManager，跳过网络检查但允许继续执行: $taskType")
            return true
        }
        val wifiManager = WiFiManager.getInstance(context)

        // 如果未连接AP热点，允许执行
        if (!wifiManager.isConnectedToPushNetwork()) {
            // Off the push network, every task is allowed without looking at its type.
            return true
        }

        // 已连接AP热点，需要判断任务需要什么网络
        val needMobileNetwork = when (taskType) {
            // 剪贴板导入和APP生成类：需要
            GlobalProgressManager.TaskType.CLIPBOARD_IMPORT,
            GlobalProgressManager.TaskType.QUOTE_GENERATE,
            GlobalProgressManager.TaskType.WEATHER_GENERATE,
            GlobalProgressManager.TaskType.WORD_CARD_GENERATE -> true

            // 根据文件类型和模式判断
            GlobalProgressManager.TaskType.IMAGE_IMPORT,
            GlobalProgressManager.TaskType.TEXT_TO_IMAGE,
            GlobalProgressManager.TaskType.HOT_NEWS_READ,
            GlobalProgressManager.TaskType.AUDIO_IMPORT,
            GlobalProgressManager.TaskType.URL_IMPORT -> {
                // 动态判断文件类型和模式
                val fileExtension = (metadata["fileExtension"] as? String)?.lowercase()
                // Example: fileExtension "EPUB" is lowercased to "epub" and a null mode is not
                // "comic", so this gives false and the task may run offline; "pdf", a missing
                // extension or mode "Comic" all give true.
                val mode = (metadata["mode"] as? String)?.lowercase()

                // 普通文本类型（txt, epub等）且非漫画模式不需要移动网络，其他情况需要
                val normalTextTypes = setOf("txt", "epub", "bin", "xtg", "xth", "xtc", "xtch", "xtcg")
                val isNormalTextFormat = fileExtension?.let { normalTextTypes.contains(it) } ?: false
                val isComicMode = mode == "comic"

                if (isNormalTextFormat && !isComicMode) {
                    false // 普通文本类型且非漫画模式，不需要移动网络
                } else {
                    true // 其他格式或漫画模式需要移动网络
                }
            }

            GlobalProgressManager.TaskType.FILE_IMPORT -> {
                val fileExtension = (metadata["fileExtension"] as? String)?.lowercase() ?: ""
                // Here mode is not lowercased and is compared as-is. A missing extension becomes
                // "", which is in neither list, so a FILE_IMPORT with empty metadata does not need
                // the mobile network.
                val mode = metadata["mode"]
                // 通过文件管理器导入，根据文件类型判断
                // pdf、mobi 或漫画模式需要移动网络，其他不需要
                val needsMobile = fileExtension in listOf("pdf", "mobi") || mode == "comic"
                needsMobile
            }

            // 文件管理等：不需要
            GlobalProgressManager.TaskType.FILE_MANAGEMENT,
            GlobalProgressManager.TaskType.BOOKMARK_LOAD,
            GlobalProgressManager.TaskType.READ_TIME_LOAD,
            GlobalProgressManager.TaskType.CALENDAR_GENERATE,
            GlobalProgressManager.TaskType.SYSTEM_SETTINGS,
            GlobalProgressManager.TaskType.WIFI_OPERATION,
            GlobalProgressManager.TaskType.USAGE_STATS_GENERATE -> false
        }

        // 如果任务不需要移动网络，允许执行
        if (!needMobileNetwork) {
            return true
        }

        // 需要移动网络但无移动网络，拒绝执行
        val hasMobileNetwork = NetworkManager.isInternetAvailable()
        if (!hasMobileNetwork) {
            Logger.w(fragmentTag, "⚠️ 任务被拒绝：只连接了AP热点且无移动网络，任务需要移动网络: $taskType")
            // The toast is skipped if the fragment is detached, but the task is still refused.
            if (isAdded) {
                getStringSafe(R.string.task_queue_reject_no_mobile_network)?.let { message ->
                    showToast(message)
                }
            }
            return false
        }

        return true
    }

    // ==================== 暴露给子类的推送模式弹窗重置方法 ====================

    companion object {
        /**
         * 标记推送模式弹窗是否已在本次会话中显示过
         */
        private var hasShownPushModeDialogInSession = false

        /**
         * 重置推送模式弹窗会话标记
         */
        fun resetPushModeDialogSession() {
            // Callable without a fragment instance; it only sets the flag to false and logs under
            // a fixed tag.
            hasShownPushModeDialogInSession = false
            Logger.d("BaseServiceFragment", "已重置推送模式弹窗会话标记")
        }
    }
}
