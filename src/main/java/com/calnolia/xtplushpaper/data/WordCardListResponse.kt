package com.calnolia.xtplushpaper.data

/**
 * Reply of GET /api/v1/word_cards/list; property names are the JSON keys.
 */
data class WordCardListResponse(
    val success: Boolean,
    val total: Int,
    val word_cards: List<WordCardItem>
)
