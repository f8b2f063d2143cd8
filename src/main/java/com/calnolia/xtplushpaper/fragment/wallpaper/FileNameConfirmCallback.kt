/*
 * Wraps a name handler in a lambda that forwards each name unchanged.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

internal fun fileNameConfirmCallback(onConfirm: (String) -> Unit): (String) -> Unit {
    return { name: String -> onConfirm(name) }
}
