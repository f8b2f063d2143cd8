/*
 * Result of a conversion submit, where the task id and every URL field are optional.
 */
package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

data class ConvertXtcAndSubmitData(
    val task_id: String? = null,
    @SerializedName("taskId") val taskId: String? = null,
    val download_url: String? = null,
    val result_url: String? = null,
    val file_url: String? = null
)
