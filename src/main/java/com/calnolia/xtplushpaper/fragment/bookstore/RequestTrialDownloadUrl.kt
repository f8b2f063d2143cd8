/*
 * Sends a download-URL request built only from the book's id through api.getBookDownloadUrl and
 * returns the raw Retrofit Response for the caller to check.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

import com.calnolia.xtplushpaper.data.BookDownloadUrlRequest
import com.calnolia.xtplushpaper.data.BookDownloadUrlResponse
import com.calnolia.xtplushpaper.data.BookItem
import retrofit2.Response

internal suspend fun BookListFragment.requestTrialDownloadUrl(book: BookItem): Response<BookDownloadUrlResponse> {
    return api.getBookDownloadUrl(BookDownloadUrlRequest(book.id))
}
