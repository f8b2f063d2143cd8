/*
 * Sorts reading-progress items with the longest reading time first, by passing the operands to
 * compareValues in reverse order.
 */
package com.calnolia.xtplushpaper.api

    /** 按阅读时长降序排序。 */
    class ReadingTimeDescendingComparator : Comparator<ReadingProgressItem> {

        override fun compare(
            o1: ReadingProgressItem,
            o2: ReadingProgressItem
        ) = compareValues(o2.readTimeSeconds, o1.readTimeSeconds)
    }
