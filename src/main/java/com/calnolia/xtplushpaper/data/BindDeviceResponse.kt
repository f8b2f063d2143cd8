/*
 * Device-binding reply: a success flag plus optional BoundDevice data, message and error.
 */
package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

/**
 * Unlike the Book responses, success here is a plain Boolean rather than an untyped value.
 */
data class BindDeviceResponse(
    @SerializedName("success")
    val success: Boolean,
    
    @SerializedName("data")
    val data: BoundDevice? = null,
    
    @SerializedName("message")
    val message: String? = null,
    
    @SerializedName("error")
    val error: String? = null
)
