/*
 * Records metadata about downloaded files as one JSON array under a single key in a private
 * SharedPreferences file, using Gson for conversion. Every change reads the whole list through
 * getDownloadedFiles, edits it in memory and writes it all back through saveFiles. Failures in any
 * step are logged and swallowed, so callers never receive an exception.
 */
package com.calnolia.xtplushpaper.manager

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.calnolia.xtplushpaper.data.DownloadedFile
import com.calnolia.xtplushpaper.utils.Logger
import java.io.File

/**
 * 下载文件管理器
 * 使用 SharedPreferences 存储下载文件的元数据
 */
class DownloadedFileManager(private val context: Context) {
    private val tag = "DownloadedFileManager"
    private val prefs: SharedPreferences = context.getSharedPreferences("downloaded_files", Context.MODE_PRIVATE)
    private val gson: Gson = Gson()

    companion object {
        private const val KEY_FILES = "files"
    }

    /**
     * 添加下载文件记录
     */
    fun addDownloadedFile(fileName: String, filePath: String) {
        try {
            val file = File(filePath)
            // A path that does not exist is ignored, since its size could not be read.
            if (!file.exists()) {
                Logger.w(tag, "文件不存在，不添加记录: $filePath")
                return
            }

            val downloadedFile = DownloadedFile(
                fileName = fileName,
                filePath = filePath,
                fileSize = file.length(),
                downloadTime = System.currentTimeMillis()
            )

            val files = getDownloadedFiles().toMutableList()
            // 检查是否已存在（通过文件路径判断）
            val existingIndex = files.indexOfFirst { it.filePath == filePath }
            // Entries are keyed by path, so a download to the same path replaces the old record
            // with the new size and time instead of adding a duplicate.
            if (existingIndex != -1) {
                // 更新已存在的记录
                files[existingIndex] = downloadedFile
                Logger.d(tag, "更新已存在的文件记录: $fileName")
            } else {
                // 添加新记录
                files.add(0, downloadedFile) // 添加到开头
                Logger.d(tag, "添加新文件记录: $fileName")
            }

            saveFiles(files)
        } catch (e: Exception) {
            Logger.e(tag, "添加下载文件记录失败", e)
        }
    }

    /**
     * 获取所有已下载文件列表
     */
    fun getDownloadedFiles(): List<DownloadedFile> {
        return try {
            val json = prefs.getString(KEY_FILES, "[]") ?: "[]"
            val type = object : TypeToken<List<DownloadedFile>>() {}.type
            // Gson returns null for an empty JSON string, hence the fallback. Unparseable data
            // makes the whole list come back empty.
            val files: List<DownloadedFile> = gson.fromJson(json, type) ?: emptyList()
            // 按下载时间倒序排列
            files.sortedByDescending { it.downloadTime }
        } catch (e: Exception) {
            Logger.e(tag, "获取下载文件列表失败", e)
            emptyList()
        }
    }

    /**
     * 删除文件记录
     */
    fun removeDownloadedFile(filePath: String) {
        try {
            val files = getDownloadedFiles().toMutableList()
            // Removes every entry with this path and saves even when none matched. Only the record
            // changes; the file itself stays on disk.
            files.removeAll { it.filePath == filePath }
            saveFiles(files)
            Logger.d(tag, "删除文件记录: $filePath")
        } catch (e: Exception) {
            Logger.e(tag, "删除文件记录失败", e)
        }
    }

    /**
     * 清理不存在的文件记录
     */
    fun cleanupNonExistentFiles() {
        try {
            val files = getDownloadedFiles()
            val validFiles = files.filter { it.exists() }
            // Example: five records with two failing exists() leads to saving three and logging 2.
            // If all five pass, nothing is written.
            if (validFiles.size != files.size) {
                saveFiles(validFiles)
                Logger.d(tag, "清理了 ${files.size - validFiles.size} 个不存在的文件记录")
            }
        } catch (e: Exception) {
            Logger.e(tag, "清理文件记录失败", e)
        }
    }

    /**
     * 获取文件数量
     */
    fun getFileCount(): Int {
        // Counts only entries that pass exists(), so the result can be lower than the stored list
        // until cleanup runs.
        return getDownloadedFiles().count { it.exists() }
    }

    /**
     * 保存文件列表
     */
    private fun saveFiles(files: List<DownloadedFile>) {
        try {
            val json = gson.toJson(files)
            // The new JSON replaces the old value entirely, and apply writes it to disk
            // asynchronously.
            prefs.edit().putString(KEY_FILES, json).apply()
        } catch (e: Exception) {
            Logger.e(tag, "保存文件列表失败", e)
        }
    }
}
