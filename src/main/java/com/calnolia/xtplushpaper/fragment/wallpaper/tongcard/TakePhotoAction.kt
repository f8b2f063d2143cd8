/*
 * Wraps takePhotoInternal as a no-argument function object that the fragment can call.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper.tongcard

/**
 * 拍照
 */
internal class TakePhotoAction(
    private val fragment: TongCardEditFragment,
) : () -> Unit {
    override fun invoke() {
        fragment.takePhotoInternal()
    }
}
