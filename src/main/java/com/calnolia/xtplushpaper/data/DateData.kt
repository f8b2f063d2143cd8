/*
 * Holds a date as nullable year, month and day numbers plus weekday, date, time and lunar-date
 * strings, all defaulting to null.
 */
package com.calnolia.xtplushpaper.data

data class DateData(
    val year: Int? = null,
    val month: Int? = null,
    val day: Int? = null,
    val weekday: String? = null,
    val date_str: String? = null,
    val time_str: String? = null,
    val lunar_date: String? = null
)
