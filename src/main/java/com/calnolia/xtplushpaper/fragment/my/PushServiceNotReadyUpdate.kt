/*
 * Closes the loading dialog, re-enables submit and shows the service-not-ready error. It does
 * nothing if the fragment is detached.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.R

suspend fun AskReadFragment.pushServiceNotReadyUpdate() {
    if (!isAdded) return
    hideLoadingDialog()
    btnSubmit.isEnabled = true
    btnSubmit.alpha = 1.0f
    getStringSafe(R.string.ask_read_push_service_not_ready)?.let { showError(it) }
}
