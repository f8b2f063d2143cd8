/*
 * Wraps a font-names response whose success flag is left untyped and read through parseSuccess.
 */
package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

data class BookFontNamesResponse(
    val success: Any? = null,
    @SerializedName("font_names") val fontNames: List<CategoryRes>? = null
) {
    fun isSuccess(): Boolean = parseSuccess(success)
}
