/*
 * Closes the fragment's file-operation progress indicator, the same one download dismissal closes.
 */
package com.calnolia.xtplushpaper.fragment.my

internal fun dismissCopyProgress(fragment: FileManagerFragmentV2) {
    fragment.dismissFileOpProgress()
}
