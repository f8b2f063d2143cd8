/*
 * Detects whether a text contains any word from a list, using a character trie. build replaces the
 * trie wholesale, and clear empties it. Before build runs, or after clear, containsSensitiveWord
 * reports false for every input.
 */
package com.calnolia.xtplushpaper.utils

object SensitiveWordFilter {
    // Trie node; isEnd marks the last character of a word.
    private class Node(
        var isEnd: Boolean = false,
    ) {
        val children = mutableMapOf<Char, Node>()
    }

    private var root = Node()
    private var built = false

    @Synchronized
    fun build(words: List<String>) {
        root = Node()
        for (raw in words) {
            val word = raw.trim()
            // Entries are trimmed first, so " foo " is stored as "foo". Blank entries are skipped.
            if (word.isEmpty()) continue
            var cur = root
            for (ch in word) {
                cur = cur.children.getOrPut(ch) { Node() }
            }
            // Duplicate words or shared prefixes just set the same flag again.
            cur.isEnd = true
        }
        built = true
    }

    fun containsSensitiveWord(text: String): Boolean {
        if (!built || text.isEmpty()) return false
        // Every start index is tried, and the first complete word returns true. For example, with
        // the word "ab", the text "xab" matches starting at index 1.
        for (i in text.indices) {
            var cur = root
            var j = i
            while (j < text.length) {
                cur = cur.children[text[j]] ?: break
                if (cur.isEnd) return true
                j++
            }
        }
        return false
    }

    @Synchronized
    fun clear() {
        root = Node()
        built = false
    }

    fun isBuilt(): Boolean = built
}
