/*
 * Maps upload progress 0–100 onto 0–33 by integer division; 100 reports 33.
 */
package com.calnolia.xtplushpaper.processors

internal class UploadThirdProgressListener(
    private val progressCallback: (Int, String) -> Unit
) : (Int) -> Unit {

    override fun invoke(progress: Int) {
        // 将上传进度映射到0-33%
        progressCallback(progress / 3, "")
    }
}
