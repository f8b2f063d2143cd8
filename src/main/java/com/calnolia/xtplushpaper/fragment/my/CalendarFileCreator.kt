/*
 * Asks the fragment's calendar generator for the current month's calendar file, returning it or
 * null.
 */
package com.calnolia.xtplushpaper.fragment.my

import java.io.File

/**
 * 生成当前月历文件
 */
class CalendarFileCreator(
    private val fragment: ImportFragment
) {

    suspend fun create(): File? {
        return fragment.calendarGenerator.generateCurrentMonthCalendar()
    }
}
