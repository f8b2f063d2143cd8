/*
 * Reply to a completion request: a success flag and an optional message.
 */
package com.calnolia.xtplushpaper.data

data class CloudTaskCompleteResponse(
    val success: Boolean,
    val message: String?
)
