/*
 * Builds a MediaStoreScanner and asks it for book files from the last day. It only logs how many
 * were found and does not use or return the list.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.content.Context
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.MediaStoreScanner

/**
 * refreshMediaStoreForBookFilesCoroutine - ImportFragment 的协程实现
 */
internal class RefreshMediaStoreForBookFilesCoroutine(
    private val context: Context,
    private val fragment: ImportFragment
) {
    suspend operator fun invoke() {
            try {
                val mediaStoreScanner = MediaStoreScanner(context)
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, so the cutoff is one day before now. This
                // product fits in an Int without overflow.
                val cutoffTime = System.currentTimeMillis() - (24 * 60 * 60 * 1000) // 最近24小时
                val latestFiles = mediaStoreScanner.scanLatestBookFiles(10, cutoffTime)
                Logger.d(fragment.fragmentTag, "✅ 已刷新 MediaStore，发现 ${latestFiles.size} 个最新书本文件")
            } catch (e: Exception) {
                // Exceptions are logged and not rethrown, so a failed scan never interrupts the
                // caller.
                Logger.e(fragment.fragmentTag, "刷新 MediaStore 失败: ${e.message}", e)
            }
    }
}
