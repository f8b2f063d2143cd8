/*
 * Ends the loading indicators after a failed load and shows the books already held. A
 * network-failure toast appears only for refreshes.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

import android.view.View
import android.widget.Toast

import com.calnolia.xtplushpaper.R

internal fun BookListFragment.showLoadFailure(isRefresh: Boolean) {
    progress.visibility = View.GONE
    swipeRefresh.isRefreshing = false
    isLoadingMore = false
    adapter.setItems(books)
    emptyContainer.visibility = if (books.isEmpty()) View.VISIBLE else View.GONE
    // A failed load-more attempt stays silent.
    if (isRefresh) {
        Toast.makeText(requireContext(), R.string.bookstore_network_fail, Toast.LENGTH_SHORT).show()
    }
}
