/*
 * Describes one font entry from a JSON response, with Gson mapping snake_case keys such as
 * file_url onto camelCase properties.
 */
package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

data class BookFontDetailItem(
    val id: String,
    @SerializedName("display_name") val displayName: String = "",
    @SerializedName("file_size") val fileSize: Int = 0,
    @SerializedName("file_url") val fileUrl: String = "",
    val filename: String = "",
    @SerializedName("font_style") val fontStyle: String? = null,
    val height: Int = 0,
    val width: Int = 0,
    @SerializedName("preview_url") val previewUrl: String? = null
)
