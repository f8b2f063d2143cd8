/*
 * A progress callback that ignores every current and total value it receives.
 */
package com.calnolia.xtplushpaper.fragment.my

internal object DownloadProgressIgnored : (Long, Long) -> Unit {
    override fun invoke(current: Long, total: Long) = Unit
}
