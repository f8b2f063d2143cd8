/*
 * Keeps settings after a save and re-enables the controls and Save; unlike the load path, it skips
 * updateUI.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.model.DeviceSystemSettings
import com.calnolia.xtplushpaper.utils.Logger

internal fun DeviceSystemSettingsFragment.applySavedSettings(settings: DeviceSystemSettings) {
    if (!isAdded) return
    currentSettings = settings
    setControlsEnabled(true)
    btnSave.isEnabled = true
    Logger.d(fragmentTag, "✅ 保存完成，控件已启用")
}
