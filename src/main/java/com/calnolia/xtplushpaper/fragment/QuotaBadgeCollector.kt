/*
 * A flow collector that pushes each quota status into the given badge view. Values that arrive
 * while the fragment is detached are dropped.
 */
package com.calnolia.xtplushpaper.fragment

internal class QuotaBadgeCollector(
    private val fragment: ImportFragment,
    private val badge: android.widget.TextView,
) : kotlinx.coroutines.flow.FlowCollector<com.calnolia.xtplushpaper.data.QuotaStatus>
{
    override suspend fun emit(value: com.calnolia.xtplushpaper.data.QuotaStatus)
    {
        if (fragment.isAdded)
        {
            fragment.updateQuotaBadge(badge, value)
        }
    }
}
