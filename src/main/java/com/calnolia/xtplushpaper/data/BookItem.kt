/*
 * Models one book entry decoded from JSON, with Gson renaming snake_case keys to camelCase
 * properties.
 */
package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

data class BookItem(
    val id: String,
    val title: String,
    val description: String = "",
    @SerializedName("file_format") val fileFormat: String? = null,
    @SerializedName("trial_url") val trialUrl: String? = null,
    val author: String? = null,
    @SerializedName("category_id") val categoryId: String = "",
    @SerializedName("category_name") val categoryName: String = "",
    @SerializedName("cover_url") val coverUrl: String? = null,
    @SerializedName("genre_id") val genreId: String? = null,
    @SerializedName("genre_name") val genreName: String? = null,
    @SerializedName("is_free") val isFree: Boolean = true,
    val price: Float = 0f,
    @SerializedName("download_count") val downloadCount: Int? = null
)
