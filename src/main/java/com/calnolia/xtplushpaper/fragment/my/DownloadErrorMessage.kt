/*
 * Builds the download-failed message from a Context rather than the fragment; onDownloadResult
 * passes it as the fallback formatter.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.content.Context
import com.calnolia.xtplushpaper.R

internal class DownloadErrorMessage(private val ctx: Context) : (String) -> String {
    override fun invoke(message: String): String =
        ctx.getString(R.string.file_manager_error_download_failed, message)
}
