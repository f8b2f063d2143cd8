/*
 * Zero-argument action that calls the optional onFinished callback and does nothing when it is
 * null.
 */
package com.calnolia.xtplushpaper

internal class PushModeDialogDismissAction(
    private val onFinished: (() -> Unit)?
) : () -> Unit {
    override fun invoke() {
        onFinished?.invoke()
    }
}
