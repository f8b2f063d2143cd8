/*
 * Hides the category progress indicator, then refreshes edit state for the current list.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

import android.view.View

internal fun BookStoreFragment.hideProgressAndUpdateEditState() {
    progressCategories.visibility = View.GONE
    updateEditState()
}
