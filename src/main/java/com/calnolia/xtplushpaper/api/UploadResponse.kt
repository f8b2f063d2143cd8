/*
 * Upload result: success flag, message, sync time and server version.
 */
package com.calnolia.xtplushpaper.api

data class UploadResponse(
    val success: Boolean,
    val message: String,
    val syncTime: Long,
    val serverVersion: String
)
