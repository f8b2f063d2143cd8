package com.calnolia.xtplushpaper.fragment.my

import android.net.Uri
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService

/**
 * Sets the service before starting import, and always returns true whatever the import does.
 */
internal fun ImportFragment.setRandomWordCardBackground(
    service: UnifiedBackgroundService,
    wordCardUri: Uri
): Boolean {
    imageImportHandlerV2.setBackgroundService(service)
    imageImportHandlerV2.startImageImport(wordCardUri)
    return true
}
