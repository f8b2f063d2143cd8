/*
 * Requests one page of books from the API on the IO dispatcher, using the fragment's current
 * category, page number and page size; a null keyword is sent as empty.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

import com.calnolia.xtplushpaper.data.BookListResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.Response

internal suspend fun BookListFragment.fetchBookPage(keyword: String?): Response<BookListResponse> {
    return withContext(Dispatchers.IO) {
        api.getBookList(categoryId, "", keyword.orEmpty(), page, pageSize)
    }
}
