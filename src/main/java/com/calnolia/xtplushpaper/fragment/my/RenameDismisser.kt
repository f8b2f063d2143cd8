/*
 * Closes the fragment's file-operation progress display and does nothing else.
 */
package com.calnolia.xtplushpaper.fragment.my

internal class RenameDismisser(
    private val fragment: FileManagerFragmentV2,
) {
    suspend fun finish() {
        fragment.dismissFileOpProgress()
    }
}
