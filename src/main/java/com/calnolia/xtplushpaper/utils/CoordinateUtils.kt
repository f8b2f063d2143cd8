/*
 * Shifts a GPS (WGS-84) fix to GCJ-02 coordinates. wgs84ToGcj02 first checks a latitude/longitude
 * rectangle, then evaluates two offset series on the position taken relative to 105°E, 35°N. It
 * turns those offsets into degrees with the ellipsoid's radii of curvature at that latitude. The
 * object keeps no state between calls.
 */
package com.calnolia.xtplushpaper.utils

import android.location.Location
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 坐标系转换：WGS-84（GPS）→ GCJ-02（国测局坐标）
 */
object CoordinateUtils {

    // Krasovsky 1940 ellipsoid: semi-major axis and eccentricity squared.
    private const val A = 6378245.0
    private const val EE = 0.00669342162296594323

    /**
     * @return [纬度, 经度]（GCJ-02）；位置在中国范围外时返回 null（不需要偏移）
     */
    fun wgs84ToGcj02(location: Location): DoubleArray? {
        val lat = location.latitude
        val lng = location.longitude
        // Outside the rectangle the caller gets null rather than the unchanged coordinates, so it
        // must fall back to the location's own values.
        if (outOfChina(lat, lng)) return null
        var dLat = transformLat(lng - 105.0, lat - 35.0)
        var dLng = transformLng(lng - 105.0, lat - 35.0)
        val radLat = lat / 180.0 * PI
        // magic is 1 − e²·sin²φ, the factor that both radii of curvature below are built from.
        val magic = 1 - EE * sin(radLat) * sin(radLat)
        val sqrtMagic = sqrt(magic)
        // Divides by the meridian radius A(1−e²)/magic^1.5 times π/180 to turn the latitude offset
        // into degrees. The longitude step uses the prime-vertical radius A/√magic scaled by cos φ
        // instead.
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * PI)
        dLng = (dLng * 180.0) / (A / sqrtMagic * cos(radLat) * PI)
        return doubleArrayOf(lat + dLat, lng + dLng)
    }

    private fun outOfChina(lat: Double, lng: Double): Boolean =
        lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271

    private fun transformLat(x: Double, y: Double): Double {
        var ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0
        ret += (160.0 * sin(y / 12.0 * PI) + 320.0 * sin(y * PI / 30.0)) * 2.0 / 3.0
        return ret
    }

    private fun transformLng(x: Double, y: Double): Double {
        var ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0
        ret += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        return ret
    }
}
