/*
 * Hides the progress indicator and shows a short toast saying the link could not be added.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

import com.calnolia.xtplushpaper.R

internal fun BookStoreFragment.showLinkFailed() {
        progressCategories.visibility = android.view.View.GONE
        android.widget.Toast.makeText(
            requireContext(), getString(R.string.bookstore_add_link_failed), android.widget.Toast.LENGTH_SHORT
        ).show()
    }
