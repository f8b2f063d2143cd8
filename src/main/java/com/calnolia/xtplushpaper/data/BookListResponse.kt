/*
 * Carries books with an untyped success flag that isSuccess reads through parseSuccess.
 */
package com.calnolia.xtplushpaper.data

data class BookListResponse(
    val success: Any? = null,
    val books: List<BookItem>? = null
) {
    fun isSuccess(): Boolean = parseSuccess(success)
}
