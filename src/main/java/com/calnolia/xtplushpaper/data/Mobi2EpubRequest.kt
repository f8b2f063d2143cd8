package com.calnolia.xtplushpaper.data

/**
 * Body for POST /api/v1/ai/mobi2epub
 */
data class Mobi2EpubRequest(
    val mobi_url: String
)
