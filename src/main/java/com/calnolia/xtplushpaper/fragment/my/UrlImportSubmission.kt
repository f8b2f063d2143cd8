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

    // The comic choice converts the linked PDF/EPUB itself to XTC; the book choice goes to the URL import.
    if (mode == "comic") executeWithService {
        fileImportHandlerV2.setBackgroundService(it)
        fileImportHandlerV2.startComicImportFromUrl(url, ext.orEmpty()).isNotEmpty()
    } else executeWithService { SubmitUrlImportTask(this@submitUrlImport, url, mode)(it) }
}
