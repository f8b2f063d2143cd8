package com.calnolia.xtplushpaper.fragment.my

import android.net.Uri
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService

/**
 * Sets the service before starting import, and returns true only when a task was started.
 */
internal fun ImportFragment.setRandomWordCardBackground(
    service: UnifiedBackgroundService,
    wordCardUri: Uri
): Boolean {
    imageImportHandlerV2.setBackgroundService(service)
    return imageImportHandlerV2.startImageImport(wordCardUri).isNotEmpty()
}
