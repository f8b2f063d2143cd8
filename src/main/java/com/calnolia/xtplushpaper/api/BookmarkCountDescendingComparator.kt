/*
 * Sorts bookmark items so those with more bookmarks come first, by swapping the operands given to
 * compareValues.
 */
package com.calnolia.xtplushpaper.api

    /** 按书签数量降序排序。 */
    class BookmarkCountDescendingComparator : Comparator<BookmarkItem> {

        override fun compare(
            o1: BookmarkItem,
            o2: BookmarkItem
        ) = compareValues(o2.bookmarks.size, o1.bookmarks.size)
    }
