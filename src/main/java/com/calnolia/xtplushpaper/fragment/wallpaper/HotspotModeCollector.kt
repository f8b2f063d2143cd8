/*
 * Two collectors receive a Boolean hotspot flag and relabel their fragment's next button: true
 * selects the push-to-device text and false the cloud-task text. Each one acts only when the
 * fragment is added, its label view exists and btnNext is visible, so a hidden button keeps its
 * old label.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import android.view.View
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.flow.FlowCollector

internal class HotspotModeCollector(
    private val fragment: WallpaperEditFragment
) : FlowCollector<Boolean> {
    override suspend fun emit(isHotspot: Boolean) {
        // Skip while the button text view has not been initialized yet
        val nextTextReady = try {
            // Reading the property before it is assigned throws
            // UninitializedPropertyAccessException, which serves as the readiness probe.
            fragment.btnNextText
            true
        } catch (e: UninitializedPropertyAccessException) {
            false
        }
        if (fragment.isAdded && nextTextReady && fragment.btnNext.visibility == View.VISIBLE) {
            val textRes = if (isHotspot) R.string.wallpaper_edit_push_to_device_button else R.string.task_action_submit_cloud_task
            fragment.btnNextText.text = fragment.getString(textRes)
            Logger.d("WallpaperEditFragment", "✅ 热点模式变化，按钮文案已更新: isHotspot=$isHotspot")
        }
    }
}

/** The WorkCardFragment counterpart of HotspotModeCollector. */
internal class WorkCardHotspotModeCollector(
    private val fragment: WorkCardFragment
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!fragment.isAdded || fragment.btnNextText == null) return
        if (fragment.btnNext.visibility != View.VISIBLE) return
        val resId = if (value) R.string.work_card_push_to_device_button else R.string.task_action_submit_cloud_task
        // If getStringSafe returns null, the label is left unchanged.
        val text = fragment.getStringSafe(resId) ?: return
        fragment.btnNextText?.text = text
        Logger.d("WorkCardFragment", "✅ 热点模式变化，按钮文案已更新: isHotspot=$value")
    }
}
