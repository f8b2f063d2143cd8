/*
 * Closes the same file-operation progress indicator that copy dismissal closes.
 */
package com.calnolia.xtplushpaper.fragment.my

internal fun dismissDownloadProgress(fragment: FileManagerFragmentV2) {
    fragment.dismissFileOpProgress()
}
