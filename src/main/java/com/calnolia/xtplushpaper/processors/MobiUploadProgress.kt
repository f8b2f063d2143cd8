/*
 * Scales upload progress down tenfold, truncating: 100 reports 10, 9 reports 0, always with an
 * empty message.
 */
package com.calnolia.xtplushpaper.processors

internal class MobiUploadProgress(
    private val progressCallback: (Int, String) -> Unit
) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        progressCallback(progress / 10, "")
    }
}
