package com.calnolia.xtplushpaper

/**
 * 批量注册处理器的扩展函数
 */
fun CloudTaskFramework.registerProcessors(processors: List<CloudTaskProcessor>) {
    // Processors are registered one at a time, in list order.
    processors.forEach { registerProcessor(it) }
}
