/*
 * A ranked news item whose defaults fill in the id, rank, source and time when they are not given.
 */
package com.calnolia.xtplushpaper.data

data class HotNews(
    val id: Int = 0,
    val title: String,
    val url: String,
    val rank: Int = 0,
    val source: String = "发现",
    val time: String = "刚刚"
) {
    companion object {
        /**
         * Copies an RSS article's title and link, sets rank to zero and uses fixed source and time
         * labels; the caller gives the id, which defaults to zero.
         */
        fun fromRssArticle(article: RssArticle, id: Int = 0): HotNews {
            return HotNews(
                id = id,
                title = article.title,
                url = article.link,
                rank = 0,
                source = "RSS",
                time = "刚刚"
            )
        }
    }
}
