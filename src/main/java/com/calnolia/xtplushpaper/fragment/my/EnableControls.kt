/*
 * Enables the controls and Save button without checking that the fragment is attached.
 */
package com.calnolia.xtplushpaper.fragment.my

internal fun DeviceSystemSettingsFragment.enableControls() {
    setControlsEnabled(true)
    btnSave.isEnabled = true
}
