/*
 * Returns today's calendar image file from the fragment's calendar generator, or null.
 */
package com.calnolia.xtplushpaper.fragment.my

import java.io.File

/**
 * 创建今日月历时创建日历图片
 */
internal suspend fun ImportFragment.createTodayCalendarFile(): File? {
    return calendarGenerator.generateTodayCalendar()
}
