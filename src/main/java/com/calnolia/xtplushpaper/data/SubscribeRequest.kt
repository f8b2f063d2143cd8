/*
 * Request body naming the source to subscribe to, with three optional free-form config maps sent
 * under snake_case JSON keys.
 */
package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

data class SubscribeRequest(
    @SerializedName("source_id")
    val sourceId: String,
    
    @SerializedName("personal_config")
    val personalConfig: Map<String, Any>? = null,
    
    @SerializedName("sync_config")
    val syncConfig: Map<String, Any>? = null,
    
    @SerializedName("display_config")
    val displayConfig: Map<String, Any>? = null
)
