/*
 * Passes the word and its Chinese and English texts to the fragment's word card generator,
 * returning its file or null.
 */
package com.calnolia.xtplushpaper.fragment.my

import java.io.File

/**
 * 生成每日抽词卡片文件
 */
class WordCardFileCreator(
    private val fragment: ImportFragment,
    private val word: String,
    private val chinese: String,
    private val english: String
) {

    suspend fun create(): File? {
        return fragment.wordCardGenerator.generateCustomWordCard(word, chinese, english)
    }
}
