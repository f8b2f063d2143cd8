/*
 * Exposes the device's free space as a Result by delegating to getFreeSpace.
 */
package com.calnolia.xtplushpaper.api

internal suspend fun DeviceAPI.freeSpaceResult(): Result<Long> =
        getFreeSpace()
