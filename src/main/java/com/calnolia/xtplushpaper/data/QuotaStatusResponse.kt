package com.calnolia.xtplushpaper.data

/**
 * Property names are the JSON keys; the same fields as QuotaStatus.
 */
data class QuotaStatusResponse(
    val endpoint: String,
    val default_quota: Int,
    val remaining: Int,
    val reset_in_seconds: Long
)
