package com.calnolia.xtplushpaper

import android.content.Context

/**
 * 云端任务处理器接口
 * 定义任务处理的基本行为
 */
interface CloudTaskProcessor {
    /**
     * 任务类型标识
     */
    val taskType: String
    
    /**
     * 处理任务
     * @param context Android Context
     * @param taskId 任务 ID
     * @param sourceData 源数据
     * @param metadata 任务元数据
     * @param progressCallback 进度回调
     * @return 处理结果
     */
    suspend fun process(
        context: Context,
        taskId: String,
        sourceData: Any?,
        metadata: Map<String, Any>,
        progressCallback: (Int, String) -> Unit
    ): TaskResult
}
