/*
 * Disables the controls and Save button without checking that the fragment is attached.
 */
package com.calnolia.xtplushpaper.fragment.my

internal fun DeviceSystemSettingsFragment.disableControls() {
    setControlsEnabled(false)
    btnSave.isEnabled = false
}
