/*
 * Runs the fragment's local stock-source load, skipping it when the fragment is no longer
 * attached.
 */
package com.calnolia.xtplushpaper.fragment.vision

internal class LoadStockSourcesLocalFallback(
    private val fragment: StockSubscriptionFragment
) {
    fun invoke() {
        if (!fragment.isAdded) return
        fragment.loadStockSourcesFromLocal()
    }
}
