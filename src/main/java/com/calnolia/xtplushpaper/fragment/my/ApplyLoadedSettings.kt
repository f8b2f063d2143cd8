/*
 * Stores freshly loaded settings, refreshes the UI from them, then re-enables the controls and
 * Save button.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.model.DeviceSystemSettings
import com.calnolia.xtplushpaper.utils.Logger

internal fun DeviceSystemSettingsFragment.applyLoadedSettings(settings: DeviceSystemSettings) {
    // Does nothing once the fragment is detached.
    if (!isAdded) return
    currentSettings = settings
    updateUI(settings)
    setControlsEnabled(true)
    btnSave.isEnabled = true
    Logger.d(fragmentTag, "✅ UI更新完成，控件已启用")
}
