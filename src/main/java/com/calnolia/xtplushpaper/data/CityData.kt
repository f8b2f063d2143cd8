/*
 * City record whose fields all default to null, so Gson or callers may omit any of them; property
 * names are used as the JSON keys as written.
 */
package com.calnolia.xtplushpaper.data

data class CityData(
    val cityId: Int? = null,
    val counname: String? = null,  // 国家名称
    val ianatimezone: String? = null,  // IANA时区
    val name: String? = null,  // 城市名称
    val pname: String? = null,  // 省份名称
    val secondaryname: String? = null,  // 第二名称
    val timezone: String? = null  // 时区
)
