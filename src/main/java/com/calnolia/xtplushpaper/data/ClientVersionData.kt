/*
 * Client release record whose snake_case property names act as JSON keys. version, version_code
 * and force_update have no default, so Kotlin callers must pass them. is_active and the timestamps
 * default to null.
 */
package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

data class ClientVersionData(
    val id: String? = null,
    val platform: String? = null,
    val version: String,
    val version_code: Int,
    val description: String?,
    val download_url: String?,
    val force_update: Boolean,  // true: 强制更新, false: 非强制更新
    @SerializedName("is_active") val is_active: Boolean? = null,
    val created_at: String? = null,
    val updated_at: String? = null
)
