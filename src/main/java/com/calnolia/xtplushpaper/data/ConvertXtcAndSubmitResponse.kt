/*
 * Holds a Gson-parsed reply with a required success flag and nullable fields: a message, a task
 * identifier under three keys, a URL under three keys, and nested data.
 */
package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

data class ConvertXtcAndSubmitResponse(
    val success: Boolean,
    val message: String? = null,
    val task_id: String? = null,
    @SerializedName("taskId") val taskId: String? = null,
    val id: String? = null,
    val download_url: String? = null,
    val result_url: String? = null,
    val file_url: String? = null,
    val data: ConvertXtcAndSubmitData? = null
)
