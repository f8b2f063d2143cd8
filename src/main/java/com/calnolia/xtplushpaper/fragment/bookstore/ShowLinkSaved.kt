/*
 * Reports a book-source save: hides progress, then on success refreshes custom sources and toasts
 * add or edit success, otherwise toasts failure.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

import com.calnolia.xtplushpaper.R

internal fun BookStoreFragment.showLinkSaved(ok: Boolean, sourceId: String?) {
        progressCategories.visibility = android.view.View.GONE
        if (ok) {
            // A null sourceId means a new source was added, so entry editing ends; edits leave
            // isEntryEditing unchanged.
            if (sourceId == null) isEntryEditing = false
            refreshCustomSourcesOnly()
            android.widget.Toast.makeText(
                requireContext(),
                if (sourceId != null) R.string.bookstore_edit_success
                else R.string.bookstore_add_link_success,
                android.widget.Toast.LENGTH_SHORT
            ).show()
        } else {
            android.widget.Toast.makeText(
                requireContext(),
                getString(R.string.bookstore_add_link_failed),
                android.widget.Toast.LENGTH_SHORT
            ).show()
        }
    }
