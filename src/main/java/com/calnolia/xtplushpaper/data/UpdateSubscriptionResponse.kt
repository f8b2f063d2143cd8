/*
 * Subscription update result: a success flag, a nullable data list of SubscriptionMy, and a
 * nullable message.
 */
package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

data class UpdateSubscriptionResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("data") val data: List<SubscriptionMy>?,
    @SerializedName("message") val message: String?
)
