/*
 * One cloud task entry from CloudTaskListApiResponse.tasks; only task_id and status are non-null,
 * and pushable defaults to true.
 */
package com.calnolia.xtplushpaper.data

data class CloudTaskApiItem(
    val task_id: String,
    val type: String?,
    val status: String,
    val result_url: String?,
    val file_name: String?,
    val file_extension: String?,
    val file_url: String? = null,
    val save_path: String? = null,
    val pushable: Boolean? = true,
    val metadata: Map<String, Any>? = null
)
