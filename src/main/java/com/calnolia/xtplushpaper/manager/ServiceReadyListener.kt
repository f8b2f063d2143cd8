package com.calnolia.xtplushpaper.manager

import com.calnolia.xtplushpaper.service.UnifiedBackgroundService

/**
 * 服务就绪监听器
 */
interface ServiceReadyListener {

    /**
     * 服务就绪时回调
     *
     * @param service 服务实例
     */
    fun onServiceReady(service: UnifiedBackgroundService)

    /**
     * 服务绑定超时时回调
     */
    fun onServiceTimeout() {}
}
