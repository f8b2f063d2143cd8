/*
 * Reply listing the user's subscription records, with a success flag and the total as reported by
 * the server.
 */
package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

data class SubscriptionMyResponse(
    @SerializedName("success")
    val success: Boolean,
    
    @SerializedName("data")
    val data: List<SubscriptionMy>,
    
    @SerializedName("total")
    val total: Int
)
