/*
 * Callback that passes each push status string to showInlineStatus with the flag set to true.
 */
package com.calnolia.xtplushpaper

internal class PushFileStatusCallback(
    private val activity: MainActivity
) : (String) -> Unit {
    override fun invoke(status: String) {
        activity.showInlineStatus(status, true)
    }
}
