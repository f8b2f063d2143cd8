/*
 * Maps upload progress 0–100 onto 0–10 by integer division; 95 reports 9.
 */
package com.calnolia.xtplushpaper.processors

internal class UploadTenthProgressListener(
    private val progressCallback: (Int, String) -> Unit
) : (Int) -> Unit {

    override fun invoke(progress: Int) {
        // 将上传进度映射到0-10%
        progressCallback(progress / 10, "")
    }
}
