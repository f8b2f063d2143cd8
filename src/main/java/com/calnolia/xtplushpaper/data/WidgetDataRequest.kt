/*
 * Holds a latitude and longitude pair as non-null doubles, so both are required.
 */
package com.calnolia.xtplushpaper.data

data class WidgetDataRequest(
    val lat: Double,
    val lon: Double
)
