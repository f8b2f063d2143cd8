/*
 * Toasts a move failure with the exception message, falling back to empty_string when any link in
 * the chain is null.
 */
package com.calnolia.xtplushpaper.fragment

import com.calnolia.xtplushpaper.R

@Suppress("unused")
internal fun FileManagerFragmentV2.performMoveFailure(result: Result<String>?) {
    if (!isAdded) return

    val message = result?.exceptionOrNull()?.message ?: getString(R.string.empty_string)
    showToast(R.string.file_manager_error_move_failed, message)
}
