/*
 * Chains two keys: the given comparator decides unless it returns zero, and then displayName order
 * settles the tie.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import java.util.Comparator

class SetupFontsThenByComparator<T>(private val thenBy: Comparator<FontInfo>) : Comparator<FontInfo> {
    override fun compare(
        a: FontInfo,
        b: FontInfo
    ): Int {
        val first = thenBy.compare(a, b)
        return if (first == 0) compareValues(a.displayName, b.displayName) else first
    }
}
