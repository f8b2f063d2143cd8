/*
 * Carries one source as a CategoryRes, with success read through parseSuccess.
 */
package com.calnolia.xtplushpaper.data

data class BookSourceDetailResponse(
    val success: Any? = null,
    val source: CategoryRes? = null
) {
    fun isSuccess(): Boolean = parseSuccess(success)
}
