/*
 * Click listener that opens album selection on the fragment, ignoring which view was clicked.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper.tongcard

import android.view.View

/**
 * 初始化图片模式面板点击回调
 */
internal class InitImageModeOnAlbumClick(
    private val fragment: TongCardEditFragment
) : (View) -> Unit {
    override fun invoke(it: View) {
        fragment.selectFromAlbum()
    }
}
