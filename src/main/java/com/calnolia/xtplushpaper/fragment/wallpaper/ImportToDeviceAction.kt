/*
 * Lets the fragment's import step be passed anywhere a no-argument callback is expected.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

/**
 * Calls [TextToImageFragment.importToDevice] when invoked.
 */
internal class ImportToDeviceAction(
    private val fragment: TextToImageFragment,
) : () -> Unit {
    override fun invoke() {
        fragment.importToDevice()
    }
}
