package com.calnolia.xtplushpaper.fragment.wallpaper

/**
 * Callback for the filename dialog: saves the wallpaper under the entered name,
 * or under [defaultBaseName] when no name was entered.
 *
 * @param defaultBaseName filename used when the entered name is empty
 */
internal fun WallpaperGridFragment.pushWallpaperToDeviceCallback(
    defaultBaseName: String
): (String) -> Unit {
    // Only an empty name falls back to defaultBaseName; a blank name is kept as entered.
    return { name: String ->
        val finalName = if (name.isNullOrEmpty()) defaultBaseName else name
        proceedWithWallpaperSave(finalName)
    }
}
