/*
 * Runs the fragment's current filterParams (grayscale, contrast, brightness, saturation) over a
 * bitmap, writes the result as a JPEG at quality 95 into the app's external Pictures/Wallpapers
 * folder, and registers it with the media scanner. It returns the saved file, or null on any
 * failure.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Environment
import com.calnolia.xtplushpaper.utils.ImageFilterUtils
import com.calnolia.xtplushpaper.utils.Logger
import java.io.File
import java.io.FileOutputStream

internal fun WallpaperGridFragment.applyFiltersAndSave(fileName: String, bitmap: Bitmap): File? {
    try {
        Logger.d("WallpaperGridFragment", "应用调整参数: $fileName, 原始尺寸: ${bitmap.width}x${bitmap.height}")
        val filteredBitmap = ImageFilterUtils.applyFilters(
            bitmap,
            filterParams.grayscale,
            filterParams.contrast,
            filterParams.brightness,
            filterParams.saturation
        )
        // Without a context there is nowhere to write, so the function returns null without
        // saving.
        val ctx = safeContext() ?: return null
        val dir = File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Wallpapers")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        // Only lowercase endings count. For example, "a.png" becomes "a.png.jpg" and "a.JPG"
        // becomes "a.JPG.jpg".
        val targetFileName = if (!fileName.endsWith(".jpg") && !fileName.endsWith(".jpeg")) {
            "$fileName.jpg"
        } else {
            fileName
        }
        val saved = File(dir, targetFileName)
        FileOutputStream(saved).use { out ->
            filteredBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
        }
        // The bitmap is recycled only after compress has finished, because a recycled bitmap
        // cannot be encoded.
        filteredBitmap.recycle()
        Logger.d("WallpaperGridFragment", "✅ 调整后的图片已保存: ${saved.absolutePath}")
        // The scan makes the file visible to gallery apps. With a null callback, completion is not
        // awaited.
        MediaScannerConnection.scanFile(ctx, arrayOf(saved.absolutePath), arrayOf("image/jpeg"), null)
        return saved
    } catch (e: Exception) {
        Logger.e("WallpaperGridFragment", "保存调整后的图片失败: $fileName", e)
        return null
    }
}
