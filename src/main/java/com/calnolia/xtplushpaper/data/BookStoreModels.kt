package com.calnolia.xtplushpaper.data

/** 从 API 的 success 字段解析为 Boolean */
internal fun parseSuccess(any: Any?): Boolean = when (any) {
    is Boolean -> any
    is Number -> any.toInt() == 1
    else -> false
}
