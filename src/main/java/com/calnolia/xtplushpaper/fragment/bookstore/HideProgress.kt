/*
 * Hides the category progress indicator without changing list or edit state.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

import android.view.View

internal fun BookStoreFragment.hideProgress() {
    progressCategories.visibility = View.GONE
}
