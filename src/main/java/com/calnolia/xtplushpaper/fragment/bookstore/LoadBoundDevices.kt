/*
 * Asks the given AuthManager for bound devices with the argument false and returns its Result
 * unchanged, so callers handle failure.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

import com.calnolia.xtplushpaper.data.BoundDevice
import com.calnolia.xtplushpaper.manager.AuthManager

internal suspend fun BookListFragment.loadBoundDevices(manager: AuthManager): Result<List<BoundDevice>> {
    return manager.getBoundDevices(false)
}
