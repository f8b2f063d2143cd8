/*
 * Holds the book source list; isSuccess accepts true or numeric 1.
 */
package com.calnolia.xtplushpaper.data

data class BookSourcesResponse(
    val success: Any? = null,
    val sources: List<CategoryRes>? = null
) {
    val isSuccess: Boolean get() = parseSuccess(success)
}
