/*
 * Builds the preview bitmap by passing the text and target size straight to createTextBitmap.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import android.graphics.Bitmap

internal fun TextToImageFragment.generatePreviewBitmap(
    text: String,
    width: Int,
    height: Int
): Bitmap {
    return createTextBitmap(text, width, height)
}
