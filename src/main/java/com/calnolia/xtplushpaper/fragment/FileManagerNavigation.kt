/*
 * A no-argument callback that delegates to the import fragment's file manager navigation.
 */
package com.calnolia.xtplushpaper.fragment

internal class FileManagerNavigation(private val fragment: ImportFragment) : () -> Unit {
    override fun invoke() {
        fragment.navigateToFileManager()
    }
}
