/*
 * Holds one stock entry that Gson maps from snake_case JSON keys; only the selection flag is
 * required.
 */
package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

/**
 * Prices and changes are kept as strings, so callers must parse them.
 */
data class StockItem(
    @SerializedName("selected")
    val selected: Boolean,
    @SerializedName("stock_name")
    val stockName: String? = null,
    @SerializedName("stock_code")
    val stockCode: String? = null,
    @SerializedName("latest_price")
    val latestPrice: String? = null,
    @SerializedName("change_percent")
    val changePercent: String? = null,
    @SerializedName("change")
    val change: String? = null,
    @SerializedName("market")
    val market: String? = null,
)
