/*
 * Shows the progress value as stage 2 of the loading status. The update is skipped when
 * getStringSafe returns null.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.R

suspend fun AskReadFragment.transferProgressUpdate(progress: Int) {
    getStringSafe(R.string.ask_read_status_transferring, progress)?.let { updateLoadingStatus(it, 2) }
}
