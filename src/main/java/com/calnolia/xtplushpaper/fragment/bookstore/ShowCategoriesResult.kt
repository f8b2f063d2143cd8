/*
 * Ends category loading by hiding progress, then shows either the empty-categories message when
 * dataList is empty or the list and buttons.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

import com.calnolia.xtplushpaper.R

internal fun BookStoreFragment.showCategoriesResult() {
        progressCategories.visibility = android.view.View.GONE
        if (dataList.isEmpty()) {
            recyclerCategories.visibility = android.view.View.GONE
            containerButtons.visibility = android.view.View.GONE
            tvEmptyMessage.setText(R.string.bookstore_empty_categories)
            containerEmptyState.visibility = android.view.View.VISIBLE
        } else {
            recyclerCategories.visibility = android.view.View.VISIBLE
            containerButtons.visibility = android.view.View.VISIBLE
            containerEmptyState.visibility = android.view.View.GONE
            // Runs only when categories exist, so the edit-state controls are synced once the
            // buttons are visible.
            updateEditState()
        }
    }
