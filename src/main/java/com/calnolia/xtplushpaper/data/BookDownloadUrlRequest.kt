/*
 * Request body asking for a book's download link, sent under the book_id key.
 */
package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

data class BookDownloadUrlRequest(
    @SerializedName("book_id")
    val bookId: String
)
