/*
 * Shows a toast with the localized reading-stats failure message, resolved through the fragment.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.R

internal class ReadingStatsFailureToast(
    private val fragment: ImportFragment
) {

    fun show() {
        fragment.showToast(fragment.getString(R.string.import_fragment_reading_stats_failed))
    }
}
