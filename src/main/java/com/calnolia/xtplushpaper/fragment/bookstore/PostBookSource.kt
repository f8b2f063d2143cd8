/*
 * Sends a new book source built from name and url through the fragment's api; callers inspect the
 * returned Retrofit response.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

import com.calnolia.xtplushpaper.data.PostBookSourceRequest
import com.calnolia.xtplushpaper.data.PostBookSourceResponse
import retrofit2.Response

internal suspend fun BookStoreFragment.postBookSource(name: String, url: String): Response<PostBookSourceResponse> {
        return api.postBookSource(PostBookSourceRequest(name, url, ""))
    }
