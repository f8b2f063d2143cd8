package com.calnolia.xtplushpaper.fragment.wallpaper

import android.view.View
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.flow.FlowCollector

internal class HotspotModeCollector(
    private val fragment: WorkCardFragment
) : FlowCollector<Boolean> {
    /**
     * Hotspot mode labels the button as push-to-device, otherwise as cloud submission. Values
     * arriving while detached or hidden are dropped.
     */
    override suspend fun emit(value: Boolean) {
        if (!fragment.isAdded || fragment.btnNextText == null) return
        if (fragment.btnNext.visibility != View.VISIBLE) return
        val resId = if (value) R.string.work_card_push_to_device_button else R.string.task_action_submit_cloud_task
        val text = fragment.getStringSafe(resId) ?: return
        fragment.btnNextText?.text = text
        Logger.d("WorkCardFragment", "✅ 热点模式变化，按钮文案已更新: isHotspot=$value")
    }
}
