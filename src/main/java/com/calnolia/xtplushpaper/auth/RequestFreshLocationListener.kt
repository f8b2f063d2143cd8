/*
 * Resumes the shared continuation with the first location fix. The resumed flag is shared with the
 * timeout and cancel handlers, so the first to set it resumes and the others do nothing.
 */
package com.calnolia.xtplushpaper.auth

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import com.calnolia.xtplushpaper.utils.Logger
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * 单次定位 Listener（持有引用以便 cancel 时 removeUpdates）
 */
class RequestFreshLocationListener(
    private val resumed: AtomicBoolean,
    private val activity: LoginActivity,
    private val mainHandler: Handler,
    private val cont: CancellableContinuation<Location?>,
    private val locationManager: LocationManager,
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        // A later fix, or one that arrives after a timeout or cancellation, is dropped here.
        if (!resumed.compareAndSet(false, true)) return
        Logger.d(activity.activityTag, "[港澳台定位] API29 onLocationChanged lat=${location.latitude} lng=${location.longitude}")
        // Removes the pending timeout and every other callback on mainHandler before resuming.
        mainHandler.removeCallbacksAndMessages(null)
        runCatching { locationManager.removeUpdates(this) }
        cont.resume(location)
    }

    /**
     * Status and provider callbacks are intentionally empty; only onLocationChanged can resume the
     * continuation.
     */
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}
}
