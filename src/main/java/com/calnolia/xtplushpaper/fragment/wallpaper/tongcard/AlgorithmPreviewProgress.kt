/*
 * Hides the algorithm preview progress indicator, and does nothing if that view is null.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper.tongcard

import android.view.View

/** 隐藏算法预览进度指示器（由 updateAlgorithmPreview 调用） */
internal fun TongCardEditFragment.hideAlgorithmPreviewProgress() {
    progressAlgorithmPreview?.visibility = View.GONE
}
