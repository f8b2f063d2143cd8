/*
 * Saves previewBitmap through applyFiltersAndSave, and throws if previewBitmap is null.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import java.io.File

private suspend fun WallpaperEditFragment.filterAndSaveWallpaper(fileName: String): File? =
    applyFiltersAndSave(previewBitmap!!, fileName)
