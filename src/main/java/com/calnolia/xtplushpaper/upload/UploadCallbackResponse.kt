/*
 * Result of an upload callback: a success flag and optional error text.
 */
package com.calnolia.xtplushpaper.upload

data class UploadCallbackResponse(
    val success: Boolean,
    val error: String? = null
)
