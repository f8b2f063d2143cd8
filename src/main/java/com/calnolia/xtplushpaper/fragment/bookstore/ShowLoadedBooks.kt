/*
 * Ends every loading indicator, passes the current books to the adapter and shows the empty view
 * when none are loaded.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

import android.view.View

internal fun BookListFragment.showLoadedBooks() {
    progress.visibility = View.GONE
    swipeRefresh.isRefreshing = false
    isLoadingMore = false
    adapter.setItems(books)
    emptyContainer.visibility = if (books.isEmpty()) View.VISIBLE else View.GONE
}
