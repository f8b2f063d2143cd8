/*
 * Builds a download-URL request from the book's id alone and returns the raw Retrofit Response, so
 * callers must check its success and body themselves.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

import com.calnolia.xtplushpaper.data.BookDownloadUrlRequest
import com.calnolia.xtplushpaper.data.BookDownloadUrlResponse
import com.calnolia.xtplushpaper.data.BookItem
import retrofit2.Response

internal suspend fun BookListFragment.requestDownloadUrl(book: BookItem): Response<BookDownloadUrlResponse> {
    return api.getBookDownloadUrl(BookDownloadUrlRequest(book.id))
}
