/*
 * Carries one feed URL to be parsed, under key rss_url.
 */
package com.calnolia.xtplushpaper.data

data class RssParseRequest(
    val rss_url: String
)
