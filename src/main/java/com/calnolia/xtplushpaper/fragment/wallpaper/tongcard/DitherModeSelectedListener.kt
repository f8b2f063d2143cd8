/*
 * Maps the dither spinner position to a DitherMode and stores it in the fragment state. It shows
 * the LVL threshold controls only for LEVEL and then requests a new algorithm preview.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper.tongcard

import android.view.View
import android.widget.AdapterView
import com.calnolia.xtplushpaper.tongcard.DitherMode

/**
 * 抖动模式选择监听器
 */
internal class DitherModeSelectedListener(
    private val fragment: TongCardEditFragment,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long,
    ) {
        // Position 0, and any position other than 1, gives LEVEL; only position 1 gives STANDARD.
        val mode =
            when (position) {
                0 -> DitherMode.LEVEL
                1 -> DitherMode.STANDARD
                else -> DitherMode.LEVEL
            }
        fragment.currentState =
            fragment.currentState.copy(
                algorithmConfig = fragment.currentState.algorithmConfig.copy(ditherMode = mode),
            )
        // 级别模式的 LVL 阈值选择器仅在级别模式下显示
        fragment.layoutLvlThreshold?.visibility =
            when (mode) {
                DitherMode.LEVEL -> View.VISIBLE
                else -> View.GONE
            }
        // This runs after the state update so that the preview reads the new mode.
        fragment.updateAlgorithmPreview()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
