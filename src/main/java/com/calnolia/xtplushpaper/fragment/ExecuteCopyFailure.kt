/*
 * Toasts a copy failure with the result's exception message, or the empty_string resource when
 * there is none.
 */
package com.calnolia.xtplushpaper.fragment

import com.calnolia.xtplushpaper.R

@Suppress("unused")
internal fun FileManagerFragmentV2.executeCopyFailure(result: Result<String>?) {
    if (!isAdded) return

    val message = result?.exceptionOrNull()?.message ?: getString(R.string.empty_string)
    showToast(R.string.file_manager_error_copy_failed, message)
}
