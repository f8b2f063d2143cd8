/*
 * Builds a VideoImportTask for the video URI and passes its invoke to the fragment's
 * executeWithService as the action.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.net.Uri

class VideoImportCoroutine(
    private val fragment: ImportFragment,
    private val videoUri: Uri
) {
    suspend fun invoke() {
        val task = VideoImportTask(fragment, videoUri)
        fragment.executeWithService(action = task::invoke)
    }
}
