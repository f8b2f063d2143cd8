/*
 * Hides the category progress indicator and shows a short failure toast, without touching the list
 * or reading any response.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

import android.view.View
import android.widget.Toast
import com.calnolia.xtplushpaper.R

internal fun BookStoreFragment.showDeleteFailed() {
    progressCategories.visibility = View.GONE
    Toast.makeText(
        requireContext(),
        getString(R.string.bookstore_add_link_failed),
        Toast.LENGTH_SHORT
    ).show()
}
