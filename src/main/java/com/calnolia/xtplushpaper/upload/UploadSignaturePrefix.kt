/*
 * Fixed upload path prefixes used by getUploadPrefix. Each one ends with a slash.
 */
package com.calnolia.xtplushpaper.upload

enum class UploadSignaturePrefix(val value: String) {
    BOOK("uploads/book/"),
    FONT("uploads/font/"),
    XT("uploads/xt/"),
    IMAGE("uploads/image/"),
    CALENDAR("uploads/calendar/"),
    WALLPAPERS("uploads/wallpapers/")
}
