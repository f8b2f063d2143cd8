/*
 * Attaches the given background service to the image import handler, then starts importing the
 * word card URI.
 */
package com.calnolia.xtplushpaper.fragment

import android.net.Uri
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService

internal suspend fun ImportFragment.importWordCard(
    service: UnifiedBackgroundService,
    wordCardUri: Uri
): Boolean {
    imageImportHandlerV2.setBackgroundService(service)
    imageImportHandlerV2.startImageImport(wordCardUri)
    return true
}
