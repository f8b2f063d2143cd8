/*
 * Sends an edited name and url for an existing source id through the fragment's api, returning the
 * raw Retrofit response for callers to check.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

import com.calnolia.xtplushpaper.data.PostBookSourceResponse
import com.calnolia.xtplushpaper.data.UpdateBookSourceRequest
import retrofit2.Response

internal suspend fun BookStoreFragment.updateBookSource(
        sourceId: String, name: String, url: String
    ): Response<PostBookSourceResponse> {
        return api.updateBookSource(UpdateBookSourceRequest(sourceId, name, url, ""))
    }
