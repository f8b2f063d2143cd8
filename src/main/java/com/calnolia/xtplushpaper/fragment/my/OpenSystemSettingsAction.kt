/*
 * A callable action that passes navigation to system settings to the fragment.
 */
package com.calnolia.xtplushpaper.fragment.my

/**
 * 打开系统设置动作。
 */
internal class OpenSystemSettingsAction(
    private val fragment: ImportFragment
) : () -> Unit {

    override fun invoke() {
        fragment.navigateToSystemSettings()
    }
}
