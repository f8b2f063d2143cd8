/*
 * Fetches book categories via the fragment's api; callers inspect the raw Retrofit response.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

import com.calnolia.xtplushpaper.data.BookCategoriesResponse
import retrofit2.Response

internal suspend fun BookStoreFragment.fetchBookCategories(): Response<BookCategoriesResponse> {
        return api.getBookCategories()
    }
