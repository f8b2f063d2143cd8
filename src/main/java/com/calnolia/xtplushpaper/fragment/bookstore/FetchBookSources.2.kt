package com.calnolia.xtplushpaper.fragment.bookstore

import com.calnolia.xtplushpaper.data.BookSourcesResponse
import retrofit2.Response

/**
 * Returns the raw Response, so callers check status and body themselves.
 */
internal suspend fun BookStoreFragment.fetchBookSources(): Response<BookSourcesResponse> {
    return api.getBookSources()
}
