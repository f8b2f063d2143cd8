/*
 * Maps download progress 0–100 onto 50–100 by integer halving, so 37 gives 50 + 18 = 68.
 */
package com.calnolia.xtplushpaper.processors

// PDF下载进度跟踪
class PdfDownloadProgress(
    private val progressCallback: (Int, String) -> Unit
) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        // 下载进度（50-100%）
        progressCallback(50 + progress / 2, "")
    }
}
