/*
 * Sorts bound devices newest first, parsing each createdAt string through the fragment's own
 * timestamp parser.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.data.BoundDevice

internal class CreatedAtDescendingComparator(
    private val fragment: DeviceBindingFragment
) : Comparator<BoundDevice> {
    override fun compare(first: BoundDevice, second: BoundDevice): Int {
        // Reading second before first reverses ascending order, so a later creation time sorts
        // ahead of an earlier one.
        val lhs = fragment.parseCreatedAtTimestamp(second.createdAt)
        val rhs = fragment.parseCreatedAtTimestamp(first.createdAt)
        return compareValues(lhs, rhs)
    }
}
