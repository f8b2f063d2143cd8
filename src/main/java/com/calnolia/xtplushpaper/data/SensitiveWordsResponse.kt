/*
 * Holds a sensitive-word list reply; its constructor defaults mean failure, needing update, no
 * words.
 */
package com.calnolia.xtplushpaper.data

data class SensitiveWordsResponse(
    val success: Boolean = false,
    val need_update: Boolean = true,
    val version: String? = null,
    val words: List<String>? = null,
    val count: Int = 0
)
