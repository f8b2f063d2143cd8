package com.calnolia.xtplushpaper.utils

/**
 * 应用日志：与 BLE 模块共用 BleLogger（同样的 d/i/w/e 调用）
 */
typealias Logger = com.calnolia.xtble.BleLogger
