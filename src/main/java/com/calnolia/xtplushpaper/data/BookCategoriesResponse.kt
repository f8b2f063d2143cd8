/*
 * Category list reply whose untyped success field is checked through parseSuccess.
 */
package com.calnolia.xtplushpaper.data

data class BookCategoriesResponse(
    val success: Any? = null,
    val categories: List<CategoryRes>? = null
) {
    fun isSuccess(): Boolean = parseSuccess(success)
}
