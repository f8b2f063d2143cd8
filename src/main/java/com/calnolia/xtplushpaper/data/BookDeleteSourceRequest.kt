/*
 * Request body naming the book source to delete, sent under the source_id key.
 */
package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

data class BookDeleteSourceRequest(
    @SerializedName("source_id")
    val sourceId: String
)
