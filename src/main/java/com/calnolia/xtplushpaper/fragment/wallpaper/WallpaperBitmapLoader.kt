package com.calnolia.xtplushpaper.fragment.wallpaper

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

/**
 * Load and decode the cropped wallpaper Uri into a [Bitmap].
 */
internal suspend fun WallpaperGridFragment.loadPreviewBitmap(croppedUri: Uri): Bitmap? {
    // Returns null when the fragment is detached, the stream cannot be opened, or decoding fails.
    if (!isAdded) return null
    val context = safeContext() ?: return null
    return context.contentResolver.openInputStream(croppedUri)?.use { BitmapFactory.decodeStream(it) }
}
