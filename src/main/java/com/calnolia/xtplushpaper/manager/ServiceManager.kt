/*
 * Holds the process-wide reference to the background service and tells listeners when it arrives,
 * leaves or fails to arrive. setService stores the reference and flips isServiceReady. On a
 * non-null service, it hands the service to every waiting ready listener and then drops them. On a
 * null service after a connected one, it notifies the disconnect listeners, which stay registered.
 * The first listener added while no service exists starts a 15-second coroutine on the main
 * dispatcher; if the service is still absent when it fires, all waiting listeners get
 * onServiceTimeout and are dropped. Every list mutation runs under the object's lock.
 */
package com.calnolia.xtplushpaper.manager

import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 服务管理器
 *
 * 提供服务就绪通知机制
 */
object ServiceManager {

    private const val TAG = "ServiceManager"

    /** 服务绑定超时时间（毫秒） */
    private const val SERVICE_BINDING_TIMEOUT = 15000L

    /** 服务绑定时间戳 */
    private var serviceBindTime = 0L

    /** 超时检查任务 */
    private var timeoutJob: Job? = null

    /**
     * Volatile so the service getter and the timeout coroutine can read it without the lock.
     */
    @Volatile
    private var serviceInstance: UnifiedBackgroundService? = null

    @Volatile
    var isServiceReady: Boolean = false
        private set

    // 服务就绪监听器列表
    private val readyListeners = mutableListOf<ServiceReadyListener>()
    private val disconnectListeners = mutableListOf<ServiceDisconnectListener>()

    /**
     * 设置服务实例
     *
     * @param service 服务实例
     */
    @Synchronized
    fun setService(service: UnifiedBackgroundService?) {
        // Captured before overwriting, so setService(null) notifies disconnect listeners only when
        // a service was present; repeated nulls stay silent.
        val wasConnected = (serviceInstance != null)

        serviceInstance = service
        isServiceReady = (service != null)

        if (service != null) {
            // 服务已就绪
            serviceBindTime = System.currentTimeMillis()
            Logger.d(TAG, "✅ 服务已绑定，通知 ${readyListeners.size} 个监听器")

            // 取消超时检查任务并清理引用
            timeoutJob?.cancel()
            // Cancelling stops the waiting listeners from also receiving a timeout after being
            // served.
            timeoutJob = null

            // 通知所有等待的监听器
            val listeners = readyListeners.toList()
            // Ready listeners are one-shot. Iterating a snapshot lets a callback re-register
            // without modifying the list mid-loop. Because the lock is reentrant, such a
            // re-registration is answered immediately, since the service is already set.
            readyListeners.clear()

            listeners.forEach { listener ->
                try {
                    // Callbacks run on the caller's thread while the lock is held; one throwing
                    // does not stop the rest.
                    listener.onServiceReady(service)
                } catch (e: Exception) {
                    Logger.e(TAG, "服务就绪回调异常", e)
                }
            }
        } else if (wasConnected) {
            // 服务断开
            Logger.w(TAG, "⚠️ 服务断开连接")
            disconnectListeners.toList().forEach { listener ->
                try {
                    listener.onServiceDisconnected()
                } catch (e: Exception) {
                    Logger.e(TAG, "服务断开回调异常", e)
                }
            }
        }
    }

    /**
     * 获取服务实例
     */
    val service: UnifiedBackgroundService?
        get() = serviceInstance

    /**
     * 获取服务运行时长（毫秒）
     */
    val serviceUptime: Long
        get() = if (serviceBindTime > 0) {
            // Counts from the latest non-null setService. A null setService does not reset
            // serviceBindTime, so the value is 0 only before the first bind.
            System.currentTimeMillis() - serviceBindTime
        } else 0L

    /**
     * 添加服务就绪监听器
     *
     * 如果服务已就绪，立即回调；否则添加到等待列表
     *
     * @param listener 监听器
     */
    @Synchronized
    fun addServiceReadyListener(listener: ServiceReadyListener) {
        val currentService = serviceInstance

        if (currentService != null) {
            // 服务已就绪，立即回调
            Logger.d(TAG, "服务已就绪，立即回调监听器")
            try {
                // An immediately served listener is not stored, so it hears no later timeout or
                // rebind.
                listener.onServiceReady(currentService)
            } catch (e: Exception) {
                Logger.e(TAG, "服务就绪回调异常", e)
            }
        } else {
            // 服务未就绪，添加到等待列表
            Logger.d(TAG, "服务未就绪，添加到等待列表（当前等待数：${readyListeners.size}）")
            readyListeners.add(listener)

            // 启动超时检查
            if (readyListeners.size == 1) {
                // Only the listener that moves the list from empty to one starts the timer. The
                // others share its window: A added at 0 s and B at 10 s both time out at 15 s.
                startBindingTimeout()
            }
        }
    }

    /**
     * 添加服务就绪监听器（Lambda 简化版）
     *
     * @param callback 回调函数
     */
    fun addServiceReadyListener(callback: (UnifiedBackgroundService) -> Unit) {
        // Timeouts only log for lambda callers, and the wrapper object cannot be passed to
        // removeServiceReadyListener.
        addServiceReadyListener(object : ServiceReadyListener {
            override fun onServiceReady(service: UnifiedBackgroundService) {
                callback(service)
            }

            override fun onServiceTimeout() {
                Logger.w(TAG, "服务绑定超时（Lambda回调）")
            }
        })
    }

    /**
     * 移除服务就绪监听器
     *
     * @param listener 监听器
     */
    @Synchronized
    fun removeServiceReadyListener(listener: ServiceReadyListener) {
        // Removing does not cancel the timer; firing on an empty list notifies nobody.
        readyListeners.remove(listener)
        Logger.d(TAG, "移除监听器，剩余 ${readyListeners.size} 个")
    }

    /**
     * 添加服务断开监听器
     *
     * @param listener 监听器
     */
    @Synchronized
    fun addServiceDisconnectListener(listener: ServiceDisconnectListener) {
        disconnectListeners.add(listener)
    }

    /**
     * 移除服务断开监听器
     *
     * @param listener 监听器
     */
    @Synchronized
    fun removeServiceDisconnectListener(listener: ServiceDisconnectListener) {
        disconnectListeners.remove(listener)
    }

    /**
     * 启动服务绑定超时检查
     */
    private fun startBindingTimeout() {
        // 取消之前的超时任务
        timeoutJob?.cancel()

        Logger.d(TAG, "⏰ 启动服务绑定超时检查（${SERVICE_BINDING_TIMEOUT}ms）")

        // Runs on the main dispatcher in a fresh scope, so only setService or clearAllListeners
        // cancel it.
        timeoutJob = CoroutineScope(Dispatchers.Main).launch {
            delay(SERVICE_BINDING_TIMEOUT)

            // Rechecked after the delay in case a service arrived while cancellation was still
            // pending.
            if (serviceInstance == null) {
                Logger.e(TAG, "❌ 服务绑定超时")
                onBindingTimeout()
            }
        }
    }

    /**
     * 处理绑定超时
     */
    @Synchronized
    private fun onBindingTimeout() {
        Logger.w(TAG, "⚠️ 服务绑定超时，通知 ${readyListeners.size} 个监听器")

        val listeners = readyListeners.toList()
        // Timed-out listeners are removed and will not get onServiceReady if the service binds
        // later.
        readyListeners.clear()

        listeners.forEach { listener ->
            try {
                listener.onServiceTimeout()
            } catch (e: Exception) {
                Logger.e(TAG, "服务超时回调异常", e)
            }
        }
    }

    /**
     * 清空所有监听器
     */
    @Synchronized
    fun clearAllListeners() {
        // The service reference and the ready flag are left unchanged; only listeners and the
        // timer are dropped.
        readyListeners.clear()
        disconnectListeners.clear()
        timeoutJob?.cancel()
        timeoutJob = null

        Logger.d(TAG, "已清空所有监听器")
    }

    /**
     * 获取服务状态摘要
     *
     * @return 服务状态对象
     */
    fun getServiceStatus(): ServiceStatus {
        // Not synchronized, so the counts can be stale if another thread is changing the lists.
        return ServiceStatus(
            isReady = isServiceReady,
            uptime = serviceUptime,
            waitingListenerCount = readyListeners.size,
            disconnectListenerCount = disconnectListeners.size
        )
    }
}
