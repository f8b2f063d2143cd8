/*
 * Forwards upload progress at half its value, so 80 becomes 40, with an empty message.
 */
package com.calnolia.xtplushpaper.processors

internal class EpubUploadProgressCallback(
    private val progressCallback: (progress: Int, message: String) -> Unit
) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        progressCallback(progress / 2, "")
    }
}
