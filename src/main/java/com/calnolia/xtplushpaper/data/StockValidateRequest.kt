/*
 * Carries a stock code and its type for a validation request.
 */
package com.calnolia.xtplushpaper.data

data class StockValidateRequest(
    val stock_code: String,
    val stock_type: String,
)
