/*
 * One subscription record as the server returns it, mapped from snake_case JSON by Gson; it may
 * embed its source's details, and timestamps stay unparsed strings.
 */
package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

/**
 * Not every parameter has a default, so Gson fills this class without calling its constructor: a
 * missing key leaves null even in non-null fields like id, and declared defaults are not applied.
 */
data class SubscriptionMy(
    @SerializedName("id")
    val id: String,
    
    @SerializedName("user_id")
    val userId: String,
    
    @SerializedName("source_id")
    val sourceId: String,
    
    @SerializedName("subscription_type")
    val subscriptionType: String,
    
    @SerializedName("personal_config")
    val personalConfig: Map<String, Any>?,
    
    @SerializedName("sync_config")
    val syncConfig: Map<String, Any>? = null,
    
    @SerializedName("display_config")
    val displayConfig: Map<String, Any>? = null,
    
    @SerializedName("subscribed_at")
    val subscribedAt: String? = null,
    
    @SerializedName("expires_at")
    val expiresAt: String? = null,
    
    @SerializedName("is_active")
    val isActive: Boolean,
    
    @SerializedName("device_id")
    val deviceId: String? = null,
    
    @SerializedName("device_type")
    val deviceType: String? = null,
    
    @SerializedName("selected_template_code")
    val selectedTemplateCode: String? = null,
    
    @SerializedName("created_at")
    val createdAt: String? = null,
    
    @SerializedName("source")
    val source: SubscriptionSource?
)
