/*
 * Carries fonts plus an untyped success flag interpreted by parseSuccess.
 */
package com.calnolia.xtplushpaper.data

data class BookFontsListResponse(
    val success: Any? = null,
    val fonts: List<BookFontDetailItem>? = null
) {
    fun isSuccess(): Boolean = parseSuccess(success)
}
