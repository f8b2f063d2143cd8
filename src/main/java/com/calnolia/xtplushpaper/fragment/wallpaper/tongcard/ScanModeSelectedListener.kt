/*
 * Maps the scan mode spinner position to a ScanMode and stores it in the fragment's algorithm
 * config, without refreshing any preview.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper.tongcard

import android.view.View
import android.widget.AdapterView
import com.calnolia.xtplushpaper.tongcard.ScanMode

/**
 * 扫描模式选择监听器
 */
internal class ScanModeSelectedListener(
    private val fragment: TongCardEditFragment,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long,
    ) {
        // Positions 0, 1 and 2 give AUTO, VERTICAL and HORIZONTAL, and any other position falls
        // back to AUTO.
        val mode =
            when (position) {
                0 -> ScanMode.AUTO
                1 -> ScanMode.VERTICAL
                2 -> ScanMode.HORIZONTAL
                else -> ScanMode.AUTO
            }
        fragment.currentState =
            fragment.currentState.copy(
                algorithmConfig =
                    fragment.currentState.algorithmConfig.copy(scanMode = mode),
            )
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
