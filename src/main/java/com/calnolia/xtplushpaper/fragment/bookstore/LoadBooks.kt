/*
 * Loads one page of books into the fragment's list and updates the paging state, then refreshes
 * the UI on the main thread. Any exception is logged and shown as a failure.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

import com.calnolia.xtplushpaper.utils.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BookListFragment.loadBooks(isRefresh: Boolean, keyword: String?) {
    try {
        val resp = fetchBookPage(keyword)
        // If the body reports failure, the response counts as an empty page rather than an error,
        // so a refresh still clears the list.
        val pageItems = if (resp.body()?.isSuccess() == true) {
            resp.body()?.books.orEmpty()
        } else {
            emptyList()
        }
        if (isRefresh) books.clear()
        books.addAll(pageItems)
        // Only a full page advances paging. With pageSize 20, 20 items move on to the next page,
        // while 12 items set hasMore false and keep page unchanged.
        hasMore = pageItems.size >= pageSize
        if (pageItems.size >= pageSize) page++

        withContext(Dispatchers.Main) {
            showLoadedBooks()
        }
    } catch (e: Exception) {
        Logger.e("BookListFragment", "loadBooks", e)
        withContext(Dispatchers.Main) {
            showLoadFailure(isRefresh)
        }
    }
}
