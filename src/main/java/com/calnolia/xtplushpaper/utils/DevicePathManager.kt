/*
 * Builds a save path for a file by reducing it to a category key plus a metadata map, then passing
 * both to DeviceConfig.getDeviceSavePath. The first overload forwards its arguments unchanged. The
 * second derives the key and a "mode" entry from the lowercase file extension and the FileSource.
 */
package com.calnolia.xtplushpaper.utils

import com.calnolia.xtplushpaper.config.DeviceConfig
import com.calnolia.xtplushpaper.manager.UserSettingsManager

/**
 * 设备输出路径管理器
 * 
 * 根据文件类型和任务类型，从 DeviceConfig 获取目标设备的保存路径。
 */
object DevicePathManager {
    
    /**
     * 获取指定任务类型和文件类型的保存路径
     * 
     * @param taskType 任务类型
     * @param metadata 元数据（包含 mode 等信息）
     * @param fileName 文件名
     * @return 相对路径字符串
     */
    fun getDeviceSavePath(taskType: String, metadata: Map<String, Any>, fileName: String): String {
        return DeviceConfig.getDeviceSavePath(taskType, metadata, fileName)
    }
    
    /**
     * 获取指定文件扩展名和来源类型的保存路径
     * 
     * 根据 FileSource 枚举和扩展名来分类文件
     * 
     * @param fileName 文件名（用于提取扩展名）
     * @param fileSource 文件来源枚举，标识文件的来源类型
     * @return 相对路径字符串
     */
    fun getDeviceSavePath(fileName: String, fileSource: UserSettingsManager.FileSource): String {
        // Takes the text after the last dot, lowercased, or "" when there is no dot; for example
        // "Book.EPUB" gives "epub".
        val extension = fileName.substringAfterLast('.', "").lowercase()
        val metadata = mutableMapOf<String, Any>()
        
        // 1. 标准电子书格式
        val ebookExtensions = listOf("pdf", "mobi", "txt", "epub", "doc", "docx", "xtg", "xth", "xtc", "xtch", "xtcg")
        
        // 2. 漫画格式
        val comicExtensions = listOf("comic_pdf", "comic_epub", "cbz", "cbr")
        
        // 电子书、漫画和单词卡片需要标记 mode
        if (ebookExtensions.contains(extension) || comicExtensions.contains(extension) ||
            fileSource == UserSettingsManager.FileSource.WORD_CARD) {
            // Comic extensions get mode "comic". Every other file that passes the check above gets
            // "book", including a WORD_CARD file with an unlisted extension such as "png".
            if (comicExtensions.contains(extension)) {
                metadata["mode"] = "comic"
            } else {
                metadata["mode"] = "book"
            }
        }
        
        // The first matching branch wins, so order sets the key. For example "font.ttf" becomes
        // "bin" whatever its source, and a jpg from IMAGE_IMPORT becomes "wallpaper" before its
        // extension is checked.
        val deviceExtension = when {
            // 特殊文件：.bin 和 .ttf
            extension == "bin" || extension == "ttf" -> "bin"
            
            // 根据文件来源分类
            fileSource == UserSettingsManager.FileSource.WALLPAPER_LIBRARY -> "wallpaper_library"
            fileSource == UserSettingsManager.FileSource.IMAGE_IMPORT -> "wallpaper"
            
            // 根据扩展名判断是否为图片格式
            listOf("jpg", "jpeg", "png", "webp", "bmp", "gif", "heic", "xtc", "xtch", "xtcg").contains(extension) -> {
                // "xtc", "xtch" and "xtcg" all share the key "xtc", while still carrying mode
                // "book" from the ebook list.
                when (extension) {
                    "xtc" -> "xtc"
                    "xtch" -> "xtc"
                    "xtcg" -> "xtc"
                    else -> "wallpaper"
                }
            }
            
            // 标准电子书格式
            ebookExtensions.contains(extension) -> extension
            
            // 漫画格式
            comicExtensions.contains(extension) -> "comic_$extension"
            
            // 单词卡片
            fileSource == UserSettingsManager.FileSource.WORD_CARD -> "word_card"
            
            // 电子纸格式
            extension == "xtg" || extension == "xth" || extension == "xtc" || 
            extension == "xtch" || extension == "xtcg" -> extension
            
            // 其他格式
            else -> extension.ifBlank { "file" }
        }
        
        // The metadata map stays empty when no mode was set, as for a ".bin" file.
        return DeviceConfig.getDeviceSavePath(deviceExtension, metadata, fileName)
    }
    
}
