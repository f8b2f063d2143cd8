package com.calnolia.xtplushpaper.fragment.wallpaper

import java.util.Comparator

/**
 * Orders the "default" font before all other fonts.
 */
class DefaultLastComparator<T> : Comparator<FontInfo> {
    override fun compare(
        a: FontInfo,
        b: FontInfo
    ): Int {
        val aDefault = a.name == "default"
        val bDefault = b.name == "default"
        // false sorts before true, so the "default" font comes first.
        return compareValues(!aDefault, !bDefault)
    }
}
