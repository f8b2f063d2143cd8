/*
 * Holds a quote's text, author and type, each nullable and defaulting to null.
 */
package com.calnolia.xtplushpaper.data

data class DailyQuote(
    val content: String? = null,
    val author: String? = null,
    val type: String? = null
)
