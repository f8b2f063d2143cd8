/*
 * Wraps a bound-devices reply as a success flag plus a device list, or message and error strings,
 * all mapped by Gson.
 */
package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

data class GetBoundDevicesResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("data")
    val data: List<BoundDevice>? = null,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("error")
    val error: String? = null
)
