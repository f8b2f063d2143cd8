/*
 * Synchronously delegates to weatherGenerator and returns its image file, or null.
 */
package com.calnolia.xtplushpaper.fragment.my

import java.io.File

/**
 * 同步生成天气文件
 */
internal fun ImportFragment.buildWeatherFile(): File? {
    return weatherGenerator.generateWeatherImage()
}
