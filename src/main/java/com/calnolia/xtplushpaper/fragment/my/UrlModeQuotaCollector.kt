/*
 * Shows each quota status's remaining count on the dialog's badge at index 0, only while the
 * fragment is attached and the dialog is showing.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.data.QuotaStatus
import com.calnolia.xtplushpaper.utils.ActionSheetDialog
import kotlinx.coroutines.flow.FlowCollector

/** 配额状态收集器 */
internal class UrlModeQuotaCollector(
    private val fragment: ImportFragment,
    private val dialog: ActionSheetDialog
) : FlowCollector<QuotaStatus?> {
    override suspend fun emit(quotaStatus: QuotaStatus?) {
        if (fragment.isAdded && dialog.isShowing) {
            dialog.updateBadge(0, quotaStatus?.remaining?.toString())
        }
    }
}
