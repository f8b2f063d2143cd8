/*
 * Request body for binding a device, with each property written under its snake_case key.
 */
package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

/**
 * Only deviceId is required; the other fields default to null, and Gson leaves null fields out
 * unless serializeNulls is enabled.
 */
data class BindDeviceRequest(
    @SerializedName("device_id")
    val deviceId: String,
    
    @SerializedName("device_type")
    val deviceType: String? = null,
    
    @SerializedName("brand")
    val brand: String? = null,
    
    @SerializedName("version")
    val version: String? = null,
    
    @SerializedName("ble_name")
    val bleName: String? = null,
    
    @SerializedName("ble_mac")
    val bleMac: String? = null
)
