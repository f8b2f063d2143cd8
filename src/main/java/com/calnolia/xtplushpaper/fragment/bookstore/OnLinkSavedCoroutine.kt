package com.calnolia.xtplushpaper.fragment.bookstore

import com.calnolia.xtplushpaper.data.BookAddSourceRequest
import com.calnolia.xtplushpaper.data.BookAddSourceWithIdRequest
import com.calnolia.xtplushpaper.data.PostBookSourceResponse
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
                    api.postBookSourceWithId(
                        BookAddSourceWithIdRequest(id = sourceId, name = name, url = url)
                    )
                }
            } else {
                withContext(Dispatchers.IO) {
                    api.postBookSource(BookAddSourceRequest(name = name, url = url))
                }
            }
        // A missing body, as Retrofit gives for an HTTP error status, counts as failure just like
        // isSuccess() returning false.
        val success = response.body()?.isSuccess() == true
        // The result is reported on the main thread, not on the IO thread that made the request.
        withContext(Dispatchers.Main) {
            onLinkSavedResult(success, sourceId)
        }
    } catch (e: Exception) {
        // Thrown errors, such as network failures, bypass onLinkSavedResult and are reported
        // through onLinkSavedFailed instead.
        withContext(Dispatchers.Main) {
            onLinkSavedFailed()
        }
    }
}
