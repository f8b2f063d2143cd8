/*
 * Closes the loading dialog, re-enables the submit button and shows the exception's message as an
 * error. It does nothing once the fragment is detached.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.R

suspend fun AskReadFragment.pushExceptionUpdate(e: Exception) {
    if (!isAdded) return

    hideLoadingDialog()
    btnSubmit.isEnabled = true
    btnSubmit.alpha = 1.0f

    // A null exception message falls back to a resource string, so formatting still gets an
    // argument.
    val errorMessage = e.message ?: getString(R.string.empty_string)
    getStringSafe(R.string.ask_read_push_exception, errorMessage)?.let { showError(it) }
}
