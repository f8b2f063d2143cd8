/*
 * Holds a stock validation reply; every field is nullable and defaults to null.
 */
package com.calnolia.xtplushpaper.data

data class StockValidateResponse(
    val success: Boolean? = null,
    val valid: Boolean? = null,
    val message: String? = null,
    val data: List<StockValidateData>? = null,
    val error: String? = null,
)
