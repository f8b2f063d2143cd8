/*
 * Download-link reply: downloadUrl maps from download_url, filename keeps its key name, and
 * success is read through parseSuccess.
 */
package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

data class BookDownloadUrlResponse(
    val success: Any? = null,
    @SerializedName("download_url")
    val downloadUrl: String? = null,
    val filename: String? = null
) {
    fun isSuccess(): Boolean = parseSuccess(success)
}
