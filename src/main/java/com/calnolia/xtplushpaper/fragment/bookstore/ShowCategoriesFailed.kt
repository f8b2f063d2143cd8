/*
 * Switches the category screen to its failure state: hides progress, list and buttons, then shows
 * the empty-state container with the load-failed message.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

import com.calnolia.xtplushpaper.R

internal fun BookStoreFragment.showCategoriesFailed() {
        progressCategories.visibility = android.view.View.GONE
        recyclerCategories.visibility = android.view.View.GONE
        containerButtons.visibility = android.view.View.GONE
        tvEmptyMessage.setText(R.string.bookstore_load_failed)
        containerEmptyState.visibility = android.view.View.VISIBLE
    }
