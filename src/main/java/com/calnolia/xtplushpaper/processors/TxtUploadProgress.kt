/*
 * Maps upload progress onto half its range for a progress callback, so 80 reports 40.
 */
package com.calnolia.xtplushpaper.processors

// ==================== TXT任务处理方法 ====================

private class TxtUploadProgress(
    private val progressCallback: (Int, String) -> Unit,
) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        progressCallback((progress / 2).toInt(), "")
    }

}
