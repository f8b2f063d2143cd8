/*
 * Attaches the service to imageImportHandlerV2, then starts importing the image URI, always
 * returning true.
 */
package com.calnolia.xtplushpaper.fragment

import android.net.Uri
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService

private fun ImportFragment.weatherImportTask(
    imageUri: Uri,
    service: UnifiedBackgroundService
): Boolean {
    imageImportHandlerV2.setBackgroundService(service)
    imageImportHandlerV2.startImageImport(imageUri)
    return true
}
