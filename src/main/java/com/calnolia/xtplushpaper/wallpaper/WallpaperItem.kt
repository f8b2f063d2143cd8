package com.calnolia.xtplushpaper.wallpaper

import com.google.gson.annotations.SerializedName

data class WallpaperItem(
    @SerializedName("download_url")
    val downloadUrl: String,
    val filename: String,
    @SerializedName("mime_type")
    val mimeType: String,
    val size: Long
) {
    // Get formatted file size
    fun getFormattedSize(): String {
        return when {
            size < 1024 -> "${size}B"
            // Integer division truncates, so 1536 bytes shows as "1KB" and 5,500,000 bytes as
            // "5MB".
            size < 1024 * 1024 -> "${size / 1024}KB"
            else -> "${size / (1024 * 1024)}MB"
        }
    }
    
    // Get file extension
    fun getFileExtension(): String {
        return filename.substringAfterLast('.', "").lowercase()
    }
    
    // Get display name (without prefix like "480x800_")
    fun getDisplayName(): String {
        // "480x800_sunset.png" becomes "sunset"; a name without a dot keeps its full text.
        return filename.replace(Regex("^\\d+x\\d+_"), "").substringBeforeLast('.')
    }

    // The preview uses the download URL
    fun getPreviewUrl(): String {
        return downloadUrl
    }
}
