/*
 * Template entry read from snake_case JSON keys, with an optional example image URL.
 */
package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

data class Template(
    @SerializedName("template_code") val templateCode: String,
    @SerializedName("example_image_url") val exampleImageUrl: String?,
    @SerializedName("select") val select: Boolean = false
)
