/*
 * Sends a delete request carrying only the category's id as sourceId and returns the raw Retrofit
 * response unchecked, leaving success handling to the caller.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

import com.calnolia.xtplushpaper.data.BookDeleteSourceRequest
import com.calnolia.xtplushpaper.data.BookDeleteSourceResponse
import com.calnolia.xtplushpaper.data.CategoryRes
import retrofit2.Response

internal suspend fun BookStoreFragment.deleteBookSource(res: CategoryRes): Response<BookDeleteSourceResponse> {
    return api.deleteBookSource(BookDeleteSourceRequest(sourceId = res.id))
}
