/*
 * Starts and binds the in-process background service, stores the instance from its local binder in
 * ServiceManager, and answers service and isBound by reading ServiceManager. bindService sends a
 * start command, releases any earlier connection, then binds with a new ServiceConnection whose
 * callbacks set or clear the ServiceManager instance and the local bound flag. After a disconnect
 * it retries after 2 seconds on the main looper; after a dead binding it rebinds at once.
 * unbindService releases the current connection and then clears ServiceManager's listeners.
 */
package com.calnolia.xtplushpaper.base

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import com.calnolia.xtplushpaper.manager.ServiceManager
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.utils.Logger

/**
 * 服务持有者 - 单例模式，管理服务连接
 *
 * 当前使用 LocalBinder（同进程）
 */
object ServiceHolder {
    private const val TAG = "ServiceHolder"

    /**
     * Connection from the latest bindService call, kept so a later bind or unbind can release it
     * with the same object.
     */
    private var serviceConnection: ServiceConnection? = null
    /**
     * Set true only once onServiceConnected receives a non-null service, so it stays false while a
     * bind request is still pending.
     */
    private var bound = false

    /** 获取服务实例 - 从ServiceManager获取 */
    val service: UnifiedBackgroundService?
        get() = ServiceManager.service

    /** 服务是否已绑定 - 从ServiceManager获取 */
    val isBound: Boolean
        get() = ServiceManager.isServiceReady

    /** 绑定服务 */
    fun bindService(context: Context) {
        if (bound) {
            Logger.d(TAG, "服务已绑定，跳过")
            return
        }

        Logger.d(TAG, "========== 开始绑定服务 ==========")
        val intent = Intent(context, UnifiedBackgroundService::class.java)

        // 先尝试启动服务
        try {
            // Started as well as bound, so by Android's service lifecycle it is not destroyed
            // merely because this binding is released; a failure is only logged and binding still
            // proceeds.
            context.startService(intent)
            Logger.d(TAG, "✅ 服务启动命令已发送")
        } catch (e: Exception) {
            Logger.e(TAG, "❌ 启动服务失败", e)
        }

        // Releases the earlier connection so repeated calls do not stack bindings; an unbind
        // failure is logged and the old reference is still replaced below.
        serviceConnection?.let {
            try {
                context.unbindService(it)
            } catch (e: Exception) {
                Logger.e(TAG, "解绑服务异常", e)
            }
        }

        serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                Logger.d(TAG, "========== 服务连接回调 ==========")
                Logger.d(TAG, "ComponentName: $name")
                try {
                    // Safe cast: a binder of another type yields null and takes the error branch
                    // instead of throwing.
                    val binder = service as? UnifiedBackgroundService.LocalBinder
                    val svc = binder?.getService()
                    if (svc != null) {
                        // The service getter reads back the instance stored here.
                        ServiceManager.setService(svc)
                        bound = true
                        Logger.d(TAG, "✅ 服务绑定成功，已设置到ServiceManager")
                        Logger.d(TAG, "服务状态: ${ServiceManager.getServiceStatus()}")
                    } else {
                        Logger.e(TAG, "❌ 服务实例为null")
                    }
                } catch (e: Exception) {
                    Logger.e(TAG, "❌ 服务绑定处理异常", e)
                }
                Logger.d(TAG, "==================================")
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                Logger.w(TAG, "⚠️ 服务断开连接: $name")
                ServiceManager.setService(null)
                bound = false

                // 尝试重新绑定
                Logger.d(TAG, "🔄 尝试重新绑定服务...")
                // Retry in 2000 ms on the main thread; the bound check skips it if a reconnect
                // already succeeded meanwhile.
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    if (!bound) {
                        bindService(context)
                    }
                }, 2000)
            }

            override fun onBindingDied(name: ComponentName?) {
                Logger.e(TAG, "❌ 服务绑定死亡: $name")
                ServiceManager.setService(null)
                bound = false
                // 尝试重新绑定
                bindService(context)
            }

            // Only logs: bound stays false and no retry is scheduled.
            override fun onNullBinding(name: ComponentName?) {
                Logger.e(TAG, "❌ 服务返回null绑定: $name")
            }
        }

        // 绑定服务
        try {
            // A false result is only logged; serviceConnection stays set, so the next bindService
            // call will try to unbind it.
            val result = context.bindService(intent, serviceConnection!!, Context.BIND_AUTO_CREATE)
            Logger.d(TAG, if (result) "✅ 服务绑定请求已发送" else "❌ 服务绑定请求失败")
        } catch (e: Exception) {
            Logger.e(TAG, "❌ 绑定服务异常", e)
        }

        Logger.d(TAG, "=========================================")
    }

    /** 解绑服务 */
    fun unbindService(context: Context) {
        // A bind that is still pending is unbound here as well. Listeners are cleared either way.
        if (serviceConnection != null) {
            Logger.d(TAG, "解绑服务")
            try {
                context.unbindService(serviceConnection!!)
                // State is cleared only when unbinding succeeds; if it throws, the connection and
                // flag are kept.
                bound = false
                serviceConnection = null
                Logger.d(TAG, "✅ 服务已解绑")
            } catch (e: Exception) {
                Logger.e(TAG, "解绑服务异常", e)
            }
        }
        // 清理ServiceManager的监听器
        ServiceManager.clearAllListeners()
    }

    /** 服务就绪监听器 - 代理到ServiceManager */
    fun addServiceReadyListener(listener: (UnifiedBackgroundService) -> Unit) {
        ServiceManager.addServiceReadyListener(listener)
    }

    /**
     * Listeners added through this holder stay registered until unbindService clears all of them.
     */
    fun removeServiceReadyListener(listener: (UnifiedBackgroundService) -> Unit) {
        // 不做处理
    }
}
