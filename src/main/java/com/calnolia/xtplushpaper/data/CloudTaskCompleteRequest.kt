/*
 * Request body with one status field, which defaults to "completed".
 */
package com.calnolia.xtplushpaper.data

data class CloudTaskCompleteRequest(
    val status: String = "completed"
)
