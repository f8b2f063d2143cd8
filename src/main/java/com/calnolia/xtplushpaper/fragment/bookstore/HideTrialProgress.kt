/*
 * Takes the fragment's progress view out of the layout by setting it to GONE.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

import android.view.View

internal fun BookListFragment.hideTrialProgress() {
    progress.visibility = View.GONE
}
