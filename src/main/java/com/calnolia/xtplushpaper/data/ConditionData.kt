/*
 * Weather condition record whose fields are all nullable strings defaulting to null, so a partial
 * or empty payload still builds an instance.
 */
package com.calnolia.xtplushpaper.data

/**
 * Numeric-looking values such as temp, humidity and windSpeed are kept as strings, so callers must
 * parse them.
 */
data class ConditionData(
    val condition: String? = null,//condition,描述
    val conditionId: String? = null,
    val humidity: String? = null,
    val icon: String? = null,//icon图标
    val pressure: String? = null,
    val realFeel: String? = null,
    val sunRise: String? = null,
    val sunSet: String? = null,
    val temp: String? = null,
    val tips: String? = null,
    val updatetime: String? = null,
    val uvi: String? = null,
    val vis: String? = null,
    val windDegrees: String? = null,
    val windDir: String? = null,
    val windLevel: String? = null,
    val windSpeed: String? = null
)
