package com.calnolia.xtplushpaper.fragment.wallpaper

import java.io.File
import java.util.Comparator

/**
 * Orders font files alphabetically by file name.
 */
class FileNameComparator<T> : Comparator<File> {
    override fun compare(
        a: File,
        b: File
    ): Int = a.name.compareTo(b.name)
}
