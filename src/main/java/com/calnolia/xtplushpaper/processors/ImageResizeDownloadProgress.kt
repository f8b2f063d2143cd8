/*
 * Maps download progress 0–100 onto 50–100 for the shared callback; 60 reports 80.
 */
package com.calnolia.xtplushpaper.processors

internal class DownloadProgressListener(
    private val progressCallback: (Int, String) -> Unit
) : (Int) -> Unit {

    override fun invoke(progress: Int) {
        // 将下载进度映射到50-100%
        progressCallback(progress / 2 + 50, "")
    }
}
