/*
 * Swaps a new word card library screen into the parent's fragment container, on the back stack so
 * Back returns here.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.R

internal class OpenWordCardLibraryAction(
    private val fragment: ImportFragment
) : () -> Unit {
    override fun invoke() {
            fragment.parentFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, WordCardLibraryFragment())
                .addToBackStack(null)
                .commit()
    }
}
