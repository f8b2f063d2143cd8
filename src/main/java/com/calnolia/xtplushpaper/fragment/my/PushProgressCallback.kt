/*
 * Returns a progress callback that launches a new main-dispatcher coroutine for each reported
 * value, so the status text is updated on the main thread.
 */
package com.calnolia.xtplushpaper.fragment.my

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun AskReadFragment.pushProgressCallback(): (Int) -> Unit {
    return { progress ->
        CoroutineScope(Dispatchers.Main).launch {
            transferProgressUpdate(progress)
        }
    }
}
