/*
 * Wraps openAlbumInternal as a no-argument function object that the fragment can call.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper.tongcard

/**
 * 从相册选择图片
 */
internal class OpenAlbumAction(
    private val fragment: TongCardEditFragment,
) : () -> Unit {
    override fun invoke() {
        fragment.openAlbumInternal()
    }
}
