/*
 * Ends the create-folder flow by hiding the file-operation progress indicator.
 */
package com.calnolia.xtplushpaper.fragment.my

internal fun FileManagerFragmentV2.finishCreateFolder() {
    dismissFileOpProgress()
}
