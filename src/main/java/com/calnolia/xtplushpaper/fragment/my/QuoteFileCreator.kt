/*
 * Renders the given quote text and author into an image file through the fragment's quote
 * generator.
 */
package com.calnolia.xtplushpaper.fragment.my

import java.io.File

/**
 * 生成自定义一言文件
 */
class QuoteFileCreator(
    private val fragment: ImportFragment,
    private val quoteText: String,
    private val quoteAuthor: String
) {

    suspend fun create(): File? {
        return fragment.quoteGenerator.generateQuoteImageWithText(quoteText, quoteAuthor)
    }
}
