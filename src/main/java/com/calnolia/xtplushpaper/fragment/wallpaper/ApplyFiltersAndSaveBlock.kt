/*
 * Applies the fragment's current grayscale, contrast, brightness and saturation settings to the
 * bitmap, writes the result as a JPEG at quality 95 into the WorkCards folder under the app's
 * external Pictures directory, and then asks the media scanner to index it. Returns the written
 * file, or null when the fragment has no context.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Environment
import com.calnolia.xtplushpaper.utils.ImageFilterUtils
import com.calnolia.xtplushpaper.utils.Logger
import java.io.File
import java.io.FileOutputStream

internal class ApplyFiltersAndSaveBlock(
    private val fileName: String,
    private val bitmap: Bitmap,
    private val fragment: WorkCardFragment
) {
    /**
     * Any exception thrown along the way is logged and turned into a null result.
     */
    suspend operator fun invoke(): File? = try {
        // 1. 应用滤镜
        Logger.d("WorkCardFragment", "应用调整参数: $fileName")
        val filtered = ImageFilterUtils.applyFilters(
            bitmap,
            fragment.filterParams.grayscale,
            fragment.filterParams.contrast,
            fragment.filterParams.brightness,
            fragment.filterParams.saturation
        )
        
        // 2. 保存到App私有目录
        val ctx = fragment.ctxOrNull() ?: return null
        val outputDir = File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "WorkCards")
        if (!outputDir.exists()) {
            outputDir.mkdirs()
        }
        
        // 确保文件名有扩展名
        val finalFileName = if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
            fileName
        } else {
            "$fileName.jpg"
        }
        
        // A file that already has this name is overwritten.
        val file = File(outputDir, finalFileName)
        FileOutputStream(file).use { out ->
            filtered.compress(Bitmap.CompressFormat.JPEG, 95, out)
        }
        
        // 清理临时Bitmap
        filtered.recycle()
        
        Logger.d("WorkCardFragment", "✅ 调整后的图片已保存: ${file.absolutePath}")
        // 触发媒体扫描
        MediaScannerConnection.scanFile(ctx, arrayOf(file.absolutePath), arrayOf("image/jpeg"), null)
        
        file
    } catch (e: Exception) {
        Logger.e("WorkCardFragment", "保存调整后的图片失败: $fileName", e)
        null
    }
}
