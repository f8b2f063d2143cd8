/*
 * Device binding update body: device_id is required, while nickname and selected default to null.
 */
package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

data class UpdateDeviceBindingRequest(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("nickname") val nickname: String? = null,
    @SerializedName("selected") val selected: Boolean? = null
)
