/*
 * Saves the adjusted wallpaper to disk. The source bitmap is filtered with the fragment's
 * filterParams and rotated for landscape. It is then written as JPEG to the app's external
 * Pictures/Wallpapers folder and registered with the media scanner. A missing context or any
 * exception returns null.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import android.graphics.Bitmap
import com.calnolia.xtplushpaper.utils.ImageFilterUtils
import com.calnolia.xtplushpaper.utils.Logger
import java.io.File
import java.io.FileOutputStream

@Suppress("FunctionName")
private suspend fun WallpaperEditFragment.applyFiltersAndSaveWork(fileName: String, source: Bitmap): File? {
    return try {
        Logger.d("WallpaperEditFragment", "应用调整参数: $fileName, 原始尺寸: ${source.width}x${source.height}")
        val effectBitmap = ImageFilterUtils.applyFilters(
            source,
            filterParams.grayscale,
            filterParams.contrast,
            filterParams.brightness,
            filterParams.saturation
        )

        // Only the exact string "landscape" rotates. The unrotated bitmap is recycled after
        // rotateBitmap90 returns, so only the rotated one is used afterwards.
        val bitmapToSave = if (selectedOrientation == "landscape") {
            Logger.d("WallpaperEditFragment", "📐 横屏模式，推送前旋转90度: ${effectBitmap.width}x${effectBitmap.height}")
            val rotatedBitmap = rotateBitmap90(effectBitmap)
            effectBitmap.recycle()
            Logger.d("WallpaperEditFragment", "✅ 旋转完成，推送尺寸: ${rotatedBitmap.width}x${rotatedBitmap.height}")
            rotatedBitmap
        } else {
            effectBitmap
        }

        val ctx = safeContext() ?: return null
        val picturesDir = java.io.File(ctx.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "Wallpapers")
        if (!picturesDir.exists()) picturesDir.mkdirs()
        // The suffix check is case-sensitive: "sunset" becomes "sunset.jpg" and "sunset.jpeg"
        // stays as it is, but "a.JPG" becomes "a.JPG.jpg".
        val targetFileName = if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
            fileName
        } else {
            "$fileName.jpg"
        }
        val targetFile = java.io.File(picturesDir, targetFileName)
        val fos = FileOutputStream(targetFile)
        fos.use {
            // use closes the stream even if compress throws.
            bitmapToSave.compress(Bitmap.CompressFormat.JPEG, 95, it)
        }

        // Recycled only after compress has finished reading its pixels.
        bitmapToSave.recycle()
        Logger.d("WallpaperEditFragment", "✅ 调整后的图片已保存: ${targetFile.absolutePath}")
        android.media.MediaScannerConnection.scanFile(
            ctx,
            arrayOf(targetFile.absolutePath),
            arrayOf("image/jpeg"),
            null
        )
        targetFile
    } catch (e: Exception) {
        Logger.e("WallpaperEditFragment", "保存调整后的图片失败: $fileName", e)
        null
    }
}
