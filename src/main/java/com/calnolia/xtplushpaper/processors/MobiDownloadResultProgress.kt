/*
 * Rescales download progress onto 50..100 with integer division: 0 reports 50, 100 reports 100, 7
 * reports 53.
 */
package com.calnolia.xtplushpaper.processors

internal class MobiDownloadResultProgress(
    private val progressCallback: (Int, String) -> Unit
) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        progressCallback(50 + (progress / 2), "")
    }
}
