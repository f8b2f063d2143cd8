/*
 * Request body for submitting one task: task_id, type and result_url are required, status defaults
 * to "succeeded", and auto_push defaults to false.
 */
package com.calnolia.xtplushpaper.data

data class CloudTaskSubmitApiRequest(
    val task_id: String,
    val type: String,
    val status: String = "succeeded",
    val result_url: String,
    val source_url: String? = null,
    val save_path: String? = null,
    val metadata: Map<String, Any> = emptyMap(),
    val auto_push: Boolean = false,
    val file_url: String? = null,
    val device_id: String? = null
)
