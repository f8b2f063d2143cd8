/*
 * Sorts fonts named exactly "default" ahead of all others; two non-default fonts, or two default
 * ones, compare equal.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

/**
 * 字体默认优先比较器
 * 将名为 "default" 的字体排在最前面，其它字体保持原有顺序
 */
class FontDefaultFirstComparator : Comparator<FontInfo> {
    override fun compare(a: FontInfo, b: FontInfo): Int {
        val aIsDefault = a.name == "default"
        val bIsDefault = b.name == "default"
        // Negating the flags makes default map to false, which sorts first: default vs other gives
        // compareValues(false, true) = -1.
        return compareValues(!aIsDefault, !bIsDefault)
    }
}
