package com.calnolia.xtplushpaper.fragment.bookstore

import com.calnolia.xtplushpaper.data.PostBookSourceRequest
import com.calnolia.xtplushpaper.data.PostBookSourceResponse
import com.calnolia.xtplushpaper.data.UpdateBookSourceRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

// Updates the existing source when sourceId is given, otherwise adds a new one.
internal suspend fun BookStoreFragment.onLinkSavedCoroutine(
    sourceId: String?,
    name: String,
    url: String
) {
    try {
        val response: Response<PostBookSourceResponse> =
            if (sourceId != null) {
                withContext(Dispatchers.IO) {
                    api.updateBookSource(
                        UpdateBookSourceRequest(sourceId = sourceId, name = name, url = url)
                    )
                }
            } else {
                withContext(Dispatchers.IO) {
                    api.postBookSource(PostBookSourceRequest(name = name, url = url))
                }
            }
        // A missing body, as Retrofit gives for an HTTP error status, counts as failure just like
        // isSuccess() returning false.
        val success = response.body()?.isSuccess() == true
        // The result is reported on the main thread, not on the IO thread that made the request.
        withContext(Dispatchers.Main) {
            showLinkSaved(success, sourceId)
        }
    } catch (e: Exception) {
        // Thrown errors, such as network failures, bypass showLinkSaved and are reported
        // through showLinkFailed instead.
        withContext(Dispatchers.Main) {
            showLinkFailed()
        }
    }
}
