/*
 * Runs the word card generator on the IO dispatcher and returns its file, or null when the
 * generator returns null.
 */
package com.calnolia.xtplushpaper.fragment

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 生成单词卡文件
 */
private suspend fun ImportFragment.generateCustomWordCard(word: String, chinese: String, english: String): File? {
    return withContext(Dispatchers.IO) { wordCardGenerator.generateCustomWordCard(word, chinese, english) }
}
