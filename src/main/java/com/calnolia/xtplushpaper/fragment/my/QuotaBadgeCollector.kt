/*
 * Flow collector that passes each quota status, which may be null, to the fragment to update the
 * given badge. Values that arrive while the fragment is not attached are dropped.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.widget.TextView
import com.calnolia.xtplushpaper.data.QuotaStatus
import kotlinx.coroutines.flow.FlowCollector

internal class QuotaBadgeCollector(
    private val fragment: ImportFragment,
    private val badge: TextView
) : FlowCollector<QuotaStatus?> {
    override suspend fun emit(value: QuotaStatus?) {
            if (fragment.isAdded) {
                fragment.updateQuotaBadge(badge, value)
            }
    }
}
