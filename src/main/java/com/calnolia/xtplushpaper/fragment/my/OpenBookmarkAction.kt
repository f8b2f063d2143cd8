/*
 * Opens a new BookmarkFragment in place of the container's content, and the back-stack entry lets
 * Back restore the previous fragment.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.R

/**
 * 打开书签页面动作。
 */
internal class OpenBookmarkAction(
    private val fragment: ImportFragment
) : () -> Unit {

    override fun invoke() {
        fragment.parentFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, BookmarkFragment())
            .addToBackStack(null)
            .commit()
    }
}
