/*
 * Produces today's calendar file, or null, from calendarGenerator.
 */
package com.calnolia.xtplushpaper.fragment

import java.io.File

internal fun ImportFragment.generateTodayCalendarFile(): File? {
    return calendarGenerator.generateTodayCalendar()
}
