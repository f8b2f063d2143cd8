/*
 * Refreshes the current directory to show the move, then toasts success, if still attached.
 */
package com.calnolia.xtplushpaper.fragment

import com.calnolia.xtplushpaper.R

@Suppress("unused")
internal fun FileManagerFragmentV2.performMoveSuccess() {
    if (!isAdded) return

    loadDirectory(currentPath)
    showToast(R.string.file_manager_move_success)
}
