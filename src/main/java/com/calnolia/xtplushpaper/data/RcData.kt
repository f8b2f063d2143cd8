package com.calnolia.xtplushpaper.data

/**
 * The weather reply's result code block: c is the code, p its message.
 */
data class RcData(
    val c: Int? = null,
    val p: String? = null
)
