package com.calnolia.xtplushpaper.fragment.wallpaper

import android.view.View
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger

internal fun WallpaperGridFragment.updateHotspotButtonText(isHotspot: Boolean) {
    if (!isAdded) return
    // The button text view may not have been set up yet; skip the update in that case.
    val textView = try {
        btnPushText
    } catch (e: UninitializedPropertyAccessException) {
        return
    }
    // A hidden button keeps its old text; only a later call made while it is visible updates it.
    if (btnPush.visibility == View.VISIBLE) {
        textView.text = if (isHotspot) getString(R.string.wallpaper_push_to_device) else getString(R.string.wallpaper_submit_to_cloud)
        Logger.d("WallpaperGridFragment", "✅ 热点模式变化，按钮文案已更新: isHotspot=$isHotspot")
    }
}
