/*
 * Handles a picked comic file. After the attachment check, it takes a lowercase extension from the
 * file name and passes it, with mode "comic", as extras to the FILE_IMPORT network check. If that
 * check passes, importComicFile runs through executeWithService.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.net.Uri
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.utils.Logger
import java.util.Locale

/**
 * 处理漫画文件选择结果
 *
 * 负责：
 * 1. 验证 Fragment 是否已附着
 * 2. 提取文件扩展名
 * 3. 前置网络状态检查，不通过则中断
 * 4. 通过 [ImportFragment.executeWithService] 在后台服务中启动漫画导入流程
 * 5. [importComicFile] 内部对文件导入处理器设置后台服务并启动漫画导入
 */
internal suspend fun ImportFragment.pickComicFile(selectedFileUri: Uri) {
    // 检查Fragment是否已附着
    if (!isAdded) {
        Logger.w("ImportFragment", "Fragment未附着，跳过漫画导入")
        return
    }

    // 获取文件扩展名
    val fileName = getFileNameFromUri(selectedFileUri) ?: ""
    // Only text after the last dot is kept, e.g. "Vol.1.CBZ" gives "cbz"; a null name or one
    // without a dot gives "".
    val fileExtension = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)

    // 前置网络状态检查（漫画模式使用FILE_IMPORT任务类型，通过extras标识漫画模式）
    if (!checkNetworkBeforeTask(
            GlobalProgressManager.TaskType.FILE_IMPORT,
            mapOf("fileExtension" to fileExtension, "mode" to "comic")
        )) {
        return
    }

    // 使用工具方法包装业务逻辑
    executeWithService { service ->
        importComicFile(service, selectedFileUri)
    }
}
