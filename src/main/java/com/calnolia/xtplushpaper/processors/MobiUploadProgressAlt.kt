/*
 * Reports upload progress divided by ten, truncating, so 55 becomes 5, with an empty message.
 */
package com.calnolia.xtplushpaper.processors

internal class MobiUploadProgressAlt(
    private val progressCallback: (Int, String) -> Unit
) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        progressCallback(progress / 10, "")
    }
}
