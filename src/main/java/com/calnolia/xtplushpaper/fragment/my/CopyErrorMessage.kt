/*
 * Builds the copy-failed message from the fragment's string resource; onCopyResult passes it as
 * the fallback formatter.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.R

internal class CopyErrorMessage(private val fragment: FileManagerFragmentV2) : (String) -> String {
    override fun invoke(message: String): String =
        fragment.getString(R.string.file_manager_error_copy_failed, message)
}
