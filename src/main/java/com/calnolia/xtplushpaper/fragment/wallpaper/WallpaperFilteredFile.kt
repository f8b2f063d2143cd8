package com.calnolia.xtplushpaper.fragment.wallpaper

import java.io.File

/**
 * Apply the filters to the current [previewBitmap] and save it as [fileName].
 */
internal suspend fun WallpaperGridFragment.filteredFile(fileName: String): File? =
    applyFiltersAndSave(previewBitmap!!, fileName)
