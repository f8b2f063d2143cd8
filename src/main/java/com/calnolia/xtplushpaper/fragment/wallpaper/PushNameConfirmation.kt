/*
 * Passes a chosen name to proceedWithWallpaperSave, and uses defaultBaseName instead when the name
 * is null or empty.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

internal class PushNameConfirmation(
    private val defaultBaseName: String,
    private val fragment: WallpaperEditFragment
) : (String?) -> Unit {
    override fun invoke(name: String?) {
        val finalName = if (name.isNullOrEmpty()) defaultBaseName else name
        fragment.proceedWithWallpaperSave(finalName)
    }
}
