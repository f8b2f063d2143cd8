/*
 * Maps a task type string to its UploadSignaturePrefix path.
 */
package com.calnolia.xtplushpaper.upload

/**
 * 根据任务类型获取上传路径前缀
 */
fun getUploadPrefix(taskType: String?): String? {
    // Matching is exact. Any other value, or null, returns null; for example "video" gives null.
    return when (taskType) {
        "wallpapers" -> UploadSignaturePrefix.WALLPAPERS.value
        "calendar" -> UploadSignaturePrefix.CALENDAR.value
        "xt" -> UploadSignaturePrefix.XT.value
        "book" -> UploadSignaturePrefix.BOOK.value
        "font" -> UploadSignaturePrefix.FONT.value
        "image" -> UploadSignaturePrefix.IMAGE.value
        else -> null
    }
}
