package com.calnolia.xtplushpaper.fragment.wallpaper.tongcard

import android.nfc.Tag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Handles the tag between two main-thread UI steps; the closing step also runs when handling fails. */
internal suspend fun TongCardEditFragment.nfcTagCoroutine(tag: Tag) {
    withContext(Dispatchers.Main) {
        showProgressDialog()
    }
    try {
        handleNfcTag(tag)
    } finally {
        // Runs even when handleNfcTag throws, so the loading view shown above is hidden; the
        // exception still propagates.
        withContext(Dispatchers.Main) {
            dismissProgressDialog()
        }
    }
}
