/*
 * Shows a refresh-failure toast with the text from getSafeErrorMessage formatted in, using the
 * empty_string resource when that text is null.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.R

internal class ReadingStatsRefreshFailureToast(
    private val fragment: ImportFragment,
    private val e: Exception
) {

    fun show() {
        val safeError = fragment.getSafeErrorMessage(e) ?: fragment.getString(R.string.empty_string)
        fragment.showToast(fragment.getString(R.string.import_fragment_reading_stats_refresh_failed, safeError))
    }
}
