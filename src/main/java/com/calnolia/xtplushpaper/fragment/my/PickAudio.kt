/*
 * Handles a chosen audio URI in three steps. A detached fragment is skipped with a warning, and a
 * failed AUDIO_IMPORT network check stops the flow. Otherwise importAudio runs inside
 * executeWithService.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.net.Uri
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.utils.Logger

/**
 * 处理音频文件选择结果
 *
 * 负责：
 * 1. 验证 Fragment 是否已附着
 * 2. 前置网络状态检查，不通过则中断
 * 3. 通过 [ImportFragment.executeWithService] 在后台服务中启动音频导入流程
 * 4. [importAudio] 内部对音频导入处理器设置后台服务并启动导入
 */
internal suspend fun ImportFragment.pickAudio(selectedAudioUri: Uri) {
    // 检查Fragment是否已附着
    if (!isAdded) {
        Logger.w("ImportFragment", "Fragment未附着，跳过音频导入")
        return
    }

    // 前置网络状态检查
    if (!checkNetworkBeforeTask(
            GlobalProgressManager.TaskType.AUDIO_IMPORT
        )) {
        // A false result ends the flow here without any message of its own.
        return
    }

    // 使用工具方法包装业务逻辑
    executeWithService { service ->
        importAudio(service, selectedAudioUri)
    }
}
