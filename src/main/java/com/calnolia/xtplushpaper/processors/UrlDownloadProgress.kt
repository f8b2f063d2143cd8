/*
 * Maps progress 0–100 onto 50–100 with integer division, so 41 becomes 70.
 */
package com.calnolia.xtplushpaper.processors

class UrlDownloadProgress(
    private val progressCallback: (Int, String) -> Unit
) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        val shifted = 50 + (progress / 2)
        progressCallback(shifted, "")
    }
}
