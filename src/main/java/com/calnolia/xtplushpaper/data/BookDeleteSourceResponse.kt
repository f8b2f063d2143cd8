/*
 * Delete-source reply; success is Any?, so isSuccess leaves its interpretation to parseSuccess.
 */
package com.calnolia.xtplushpaper.data

data class BookDeleteSourceResponse(
    val success: Any? = null
) {
    fun isSuccess(): Boolean = parseSuccess(success)
}
