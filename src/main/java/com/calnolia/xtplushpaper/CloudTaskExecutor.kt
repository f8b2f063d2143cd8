/*
 * Keeps processors in a map keyed by their taskType, so lookups and presence checks go by type
 * string and a later registration for the same type replaces the earlier one.
 */
package com.calnolia.xtplushpaper

/**
 * 云端任务执行器
 * 负责处理具体的云端任务
 */
class CloudTaskExecutor {
    
    private val processors = mutableMapOf<String, CloudTaskProcessor>()
    
    /**
     * 注册处理器
     */
    fun registerProcessor(processor: CloudTaskProcessor) {
        processors[processor.taskType] = processor
    }
    
    /**
     * 获取处理器
     */
    fun getProcessor(taskType: String): CloudTaskProcessor? {
        return processors[taskType]
    }
    
    /**
     * 检查是否有指定类型的处理器
     */
    fun hasProcessor(taskType: String): Boolean {
        return processors.containsKey(taskType)
    }
}
