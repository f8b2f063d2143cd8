/*
 * Finishes a push. On success it shows stage 3 at full progress and closes the dialog two seconds
 * later. On failure it closes the dialog at once and shows an error.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.R

suspend fun AskReadFragment.pushResultUpdate(pushSuccess: Boolean) {
    if (pushSuccess) {
        getStringSafe(R.string.ask_read_status_push_success)?.let { updateLoadingStatus(it, 3) }
        progressBar?.progress = 100

        progressBar?.postDelayed({
            // The fragment may detach during the two-second wait, so this check runs again before
            // the UI is touched.
            if (isAdded) {
                hideLoadingDialog()
                btnSubmit.isEnabled = true
                btnSubmit.alpha = 1.0f
                getStringSafe(R.string.ask_read_article_generated)?.let { showToast(it) }
            }
        }, 2000)
    } else {
        hideLoadingDialog()
        btnSubmit.isEnabled = true
        btnSubmit.alpha = 1.0f
        getStringSafe(R.string.ask_read_push_failed)?.let { showError(it) }
    }
}
