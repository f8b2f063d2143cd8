/*
 * Holds one article's title and link, as listed in RssParseResponse.
 */
package com.calnolia.xtplushpaper.data

data class RssArticle(
    val title: String,
    val link: String
)
