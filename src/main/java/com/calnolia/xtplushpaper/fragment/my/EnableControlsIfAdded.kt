/*
 * Same as enableControls, but does nothing when the fragment is detached.
 */
package com.calnolia.xtplushpaper.fragment.my

internal fun DeviceSystemSettingsFragment.enableControlsIfAdded() {
    if (!isAdded) return
    setControlsEnabled(true)
    btnSave.isEnabled = true
}
