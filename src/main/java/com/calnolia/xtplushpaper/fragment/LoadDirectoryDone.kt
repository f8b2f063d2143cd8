/*
 * Does the same steps as finishDirectoryLoad: hides list loading and resets isLoading.
 */
package com.calnolia.xtplushpaper.fragment

@Suppress("unused")
internal fun FileManagerFragmentV2.loadDirectoryDone() {
    if (!isAdded) return
    hideFileListLoading()
    isLoading = false
}
