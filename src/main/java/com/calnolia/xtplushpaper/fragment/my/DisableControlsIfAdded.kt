/*
 * Same as disableControls, but does nothing when the fragment is detached.
 */
package com.calnolia.xtplushpaper.fragment.my

internal fun DeviceSystemSettingsFragment.disableControlsIfAdded() {
    if (!isAdded) return
    setControlsEnabled(false)
    btnSave.isEnabled = false
}
