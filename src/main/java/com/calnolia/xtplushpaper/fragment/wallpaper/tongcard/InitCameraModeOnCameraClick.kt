/*
 * Click listener that starts photo capture on the fragment, ignoring which view was clicked.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper.tongcard

import android.view.View

/**
 * 初始化相机模式面板点击回调
 */
internal class InitCameraModeOnCameraClick(
    private val fragment: TongCardEditFragment
) : (View) -> Unit {
    override fun invoke(it: View) {
        fragment.takePhoto()
    }
}
