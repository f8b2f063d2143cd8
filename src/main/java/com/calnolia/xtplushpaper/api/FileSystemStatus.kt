/*
 * Holds one file system's type, health flag, byte counts and id.
 */
package com.calnolia.xtplushpaper.api

data class FileSystemStatus(
    val type: String,
    val isOk: Boolean,
    val totalBytes: Long,
    val usedBytes: Long,
    val id: String
)
