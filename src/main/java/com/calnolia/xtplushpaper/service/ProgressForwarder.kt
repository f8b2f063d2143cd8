/*
 * Adapts an optional progress lambda into a callable object; with a null lambda every call does
 * nothing.
 */
package com.calnolia.xtplushpaper.service

/**
 * 将进度回调转发至 onProgress。
 */
internal class ProgressForwarder(
    private val onProgress: ((Int) -> Unit)?
) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        onProgress?.invoke(progress)
    }
}
