/*
 * Shows where a download was saved in a long toast, preferring the friendly path.
 */
package com.calnolia.xtplushpaper.fragment

import android.widget.Toast
import java.io.File

/**
 * 下载文件toast
 */
internal fun FileManagerFragmentV2.downloadFileToast(friendlyPath: String, savedPath: String
) {
    // An empty friendly path falls back to the file name, e.g. /x/a.pdf gives
    // Download/XtPlusHPaper/a.pdf.
    val displayPath = if (friendlyPath.isNotEmpty()) {
        friendlyPath
    } else {
        "Download/XtPlusHPaper/${File(savedPath).name}"
    }
    safeContext()?.let { context ->
        Toast.makeText(context, displayPath, Toast.LENGTH_LONG).show()
    }
}
