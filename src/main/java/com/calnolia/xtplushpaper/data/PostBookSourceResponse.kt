package com.calnolia.xtplushpaper.data

/**
 * Reply to adding or updating a book source; holds only the raw success value.
 */
data class PostBookSourceResponse(
    val success: Any? = null
) {
    fun isSuccess(): Boolean = parseSuccess(success)
}
