/*
 * Shows the threshold as a percentage, saves changes made by the user, and recomputes the preview
 * only when the touch ends.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper.tongcard

import android.widget.SeekBar

/**
 * 阈值 SeekBar 监听器
 */
internal class ThresholdSeekBarListener(
    private val fragment: TongCardEditFragment,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(
        seekBar: SeekBar?,
        progress: Int,
        fromUser: Boolean,
    ) {
        fragment.tvLvlThresholdValue?.text = "$progress%"
        // Progress changes made in code update the label but leave the state unchanged.
        if (fromUser) {
            fragment.currentState =
                fragment.currentState.copy(
                    algorithmConfig =
                        fragment.currentState.algorithmConfig.copy(lvlThreshold = progress),
                )
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // The cache is cleared first so that the update does not reuse a preview built with the
        // old threshold.
        fragment.invalidateAlgorithmPreviewCache()
        fragment.updateAlgorithmPreview()
    }
}
