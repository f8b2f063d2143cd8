package com.calnolia.xtplushpaper.data

/**
 * Body for POST /api/v1/quota/status
 */
data class QuotaStatusRequest(
    val endpoint: String
)
