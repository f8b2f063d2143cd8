/*
 * Runnable that ends the location wait with null if neither the listener nor the cancel handler
 * has claimed the shared resumed flag first.
 */
package com.calnolia.xtplushpaper.auth

import android.location.Location
import android.location.LocationManager
import com.calnolia.xtplushpaper.utils.Logger
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class RequestFreshLocationTimeout(
    private val resumed: AtomicBoolean,
    private val activity: LoginActivity,
    private val cont: CancellableContinuation<Location?>,
    private val locationManager: LocationManager,
    private val listener: RequestFreshLocationListener,
) : Runnable {
    override fun run() {
        if (!resumed.compareAndSet(false, true)) return
        Logger.w(activity.activityTag, "[港澳台定位] API29 超时无回调")
        // Stops updates to the listener before resuming, ignoring any removeUpdates error.
        runCatching { locationManager.removeUpdates(listener) }
        cont.resume(null)
    }
}
