/*
 * Saves the fragment's processed preview through applyFiltersAndSave, so processedPreviewBitmap
 * must be set before invoke.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import java.io.File

internal class FilteredFileBlock(
    private val fragment: WorkCardFragment,
    private val fileName: String
) {
    suspend operator fun invoke(): File? = fragment.applyFiltersAndSave(fragment.processedPreviewBitmap!!, fileName)
}
