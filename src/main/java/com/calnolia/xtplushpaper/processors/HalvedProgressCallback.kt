/*
 * Forwards progress halved by integer division (99 becomes 49) with an empty message.
 */
package com.calnolia.xtplushpaper.processors

/**
 * 包装进度回调，用于将进度减半。
 */
internal class HalvedProgressCallback(
    private val progressCallback: (Int, String) -> Unit
) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        progressCallback(progress / 2, "")
    }
}
