/*
 * Hides the file list loading indicator and clears isLoading when attached.
 */
package com.calnolia.xtplushpaper.fragment

internal fun FileManagerFragmentV2.finishDirectoryLoad() {
    if (!isAdded) return
    hideFileListLoading()
    isLoading = false
}
