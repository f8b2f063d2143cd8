/*
 * Returns the weather image from weatherGenerator, which may be null.
 */
package com.calnolia.xtplushpaper.fragment

import java.io.File

private fun ImportFragment.weatherFileTask(): File? = weatherGenerator.generateWeatherImage()
