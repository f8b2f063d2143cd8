/*
 * Decodes croppedImageUri through the content resolver. Returns null when the fragment is
 * detached, the context or URI is missing, or no stream opens.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import android.graphics.Bitmap
import android.graphics.BitmapFactory

private suspend fun WallpaperEditFragment.loadCroppedBitmap(): Bitmap? {
    if (!isAdded) return null
    val ctx = safeContext() ?: return null
    return croppedImageUri?.let { uri ->
        ctx.contentResolver.openInputStream(uri)?.use { inputStream ->
            BitmapFactory.decodeStream(inputStream)
        }
    }
}
