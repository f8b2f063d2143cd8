package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.manager.GlobalProgressManager

internal suspend fun ImportFragment.submitUrlImport(ext: String?, mode: String, url: String) {
    val metadata = buildMap {
        // A null or blank ext leaves fileExtension out, so metadata holds only mode.
        if (!ext.isNullOrBlank()) put("fileExtension", ext)
        put("mode", mode)
    }

    // If the network check fails, no task is created or enqueued.
    if (!checkNetworkBeforeTask(GlobalProgressManager.TaskType.URL_IMPORT, metadata)) {
        return
    }

    executeWithService { SubmitUrlImportTask(this@submitUrlImport, url, mode)(it) }
}
