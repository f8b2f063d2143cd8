/*
 * Wraps the image URI in an ImageImportAction and hands that action's invoke to the fragment's
 * executeWithService.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.net.Uri

class ImageImportCoroutine(
    private val fragment: ImportFragment,
    private val imageUri: Uri
) {
    suspend fun invoke() {
        val task = ImageImportAction(fragment, imageUri)
        fragment.executeWithService(action = task::invoke)
    }
}
