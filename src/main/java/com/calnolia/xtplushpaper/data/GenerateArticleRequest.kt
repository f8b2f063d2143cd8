/*
 * Carries the question text that an article-generation request sends.
 */
package com.calnolia.xtplushpaper.data

data class GenerateArticleRequest(
    val question: String
)
