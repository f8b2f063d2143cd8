/*
 * Swaps a new bookmark screen into the shared fragment container and records the swap on the back
 * stack, so Back returns here.
 */
package com.calnolia.xtplushpaper.fragment

import com.calnolia.xtplushpaper.R

internal class BookmarkNavigation(private val fragment: ImportFragment) : () -> Unit {
    override fun invoke() {
        fragment.parentFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, BookmarkFragment())
            .addToBackStack(null)
            .commit()
    }
}
