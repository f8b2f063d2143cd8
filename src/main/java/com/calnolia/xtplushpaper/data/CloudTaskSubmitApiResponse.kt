/*
 * Reply to a cloud task submission: a success flag plus an optional task id and message.
 */
package com.calnolia.xtplushpaper.data

data class CloudTaskSubmitApiResponse(
    val success: Boolean,
    val task_id: String?,
    val message: String?
)
