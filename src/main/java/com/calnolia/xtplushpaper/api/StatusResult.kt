/*
 * Exposes the device's file system status as a Result by delegating to getFileSystemStatus.
 */
package com.calnolia.xtplushpaper.api

internal suspend fun DeviceAPI.statusResult(): Result<FileSystemStatus> =
        getFileSystemStatus()
