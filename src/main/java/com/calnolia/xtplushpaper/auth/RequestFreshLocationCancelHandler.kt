/*
 * Cancellation callback for the fresh-location wait. It shares the resumed flag with the listener
 * and the timeout, and whichever of them sets the flag first is the only one that resumes the
 * continuation. Here it resumes with null.
 */
package com.calnolia.xtplushpaper.auth

import android.location.Location
import android.location.LocationManager
import android.os.Handler
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class RequestFreshLocationCancelHandler(
    private val resumed: AtomicBoolean,
    private val mainHandler: Handler,
    private val activity: LoginActivity,
    private val cont: CancellableContinuation<Location?>,
    private val locationManager: LocationManager,
    private val listener: RequestFreshLocationListener,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        if (resumed.compareAndSet(false, true)) {
            // This clears all of mainHandler's pending work, including the timeout, and then stops
            // updates, ignoring any removeUpdates error.
            mainHandler.removeCallbacksAndMessages(null)
            runCatching { locationManager.removeUpdates(listener) }
            cont.resume(null)
        }
    }
}
