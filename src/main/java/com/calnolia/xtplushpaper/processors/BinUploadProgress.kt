/*
 * Forwards single-value progress to a two-argument callback, halved, with an empty message.
 */
package com.calnolia.xtplushpaper.processors

/**
 * 上传进度回调的简单包装
 */
internal class BinUploadProgress(
    private val progressCallback: (Int, String) -> Unit
) : (Int) -> Unit {
    /**
     * Integer division rounds down, so 99 reports 49.
     */
    override fun invoke(progress: Int) {
        // 上传阶段占 0%-50%
        progressCallback(progress / 2, "")
    }
}
