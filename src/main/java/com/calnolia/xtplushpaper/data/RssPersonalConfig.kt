/*
 * Holds the RssSubscriptionItem entries found under the JSON key data.
 */
package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

data class RssPersonalConfig(
    @SerializedName("data")
    val data: List<RssSubscriptionItem>
)
