/*
 * Wraps the list of RssArticle items returned for a parsed feed.
 */
package com.calnolia.xtplushpaper.data

data class RssParseResponse(
    val articles: List<RssArticle>
)
