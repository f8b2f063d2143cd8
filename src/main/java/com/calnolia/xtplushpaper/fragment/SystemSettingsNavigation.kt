/*
 * A no-argument callback that delegates to the import fragment's system settings navigation.
 */
package com.calnolia.xtplushpaper.fragment

internal class SystemSettingsNavigation(private val fragment: ImportFragment) : () -> Unit {
    override fun invoke() {
        fragment.navigateToSystemSettings()
    }
}
