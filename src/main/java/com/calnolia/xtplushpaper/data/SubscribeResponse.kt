/*
 * Reply to a subscribe call: a success flag, the resulting subscription record if any, and an
 * optional message.
 */
package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

data class SubscribeResponse(
    @SerializedName("success")
    val success: Boolean,
    
    @SerializedName("data")
    val data: SubscriptionMy?,
    
    @SerializedName("message")
    val message: String?
)
