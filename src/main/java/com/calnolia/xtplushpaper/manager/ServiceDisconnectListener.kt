package com.calnolia.xtplushpaper.manager

/**
 * 服务断开监听器
 */
interface ServiceDisconnectListener {

    /**
     * 服务断开连接时回调
     */
    fun onServiceDisconnected()
}
