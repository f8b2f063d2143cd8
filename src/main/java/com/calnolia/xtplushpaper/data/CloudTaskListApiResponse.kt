/*
 * Task list reply; tasks defaults to an empty list and message to null when omitted.
 */
package com.calnolia.xtplushpaper.data

data class CloudTaskListApiResponse(
    val success: Boolean,
    val tasks: List<CloudTaskApiItem> = emptyList(),
    val message: String? = null
)
