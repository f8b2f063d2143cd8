/*
 * A sealed result type: a saved file path or an error message.
 */
package com.calnolia.xtplushpaper.download

sealed class DownloadResult {
    data class Success(val filePath: String) : DownloadResult()
    data class Error(val message: String) : DownloadResult()
}
